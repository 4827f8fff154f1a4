/*
 * RxJava observer that only logs when a remote-data fetch subscribes, fails or completes. Each
 * subscription replaces remoteData with a new empty ConcurrentHashMap, and onNext ignores the
 * values it receives.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import com.elvaren.base.util.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

class ExternAlbumRemoteDataLogObserver
  implements Observer
{
  ConcurrentHashMap<String, Object> remoteData;
  
  ExternAlbumRemoteDataLogObserver(ActivityExternAlbum album) {}
  
  @Override
  public void onSubscribe(Disposable disposable)
  {
    Logger.debug("getRemoteData onSubscribe");
    this.remoteData = new ConcurrentHashMap<>();
  }
  
  @Override
  public void onNext(Object value)
  {
  }
  
  @Override
  public void onError(Throwable throwable)
  {
    Logger.error("getRemoteData onError : " + throwable);
  }
  
  @Override
  public void onComplete()
  {
    Logger.debug("getRemoteData onComplete");
  }
}
