/*
 * Logs the subscribe, error and complete events of an RxJava stream and ignores every item it
 * receives. The constructor's argument is not kept.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import com.elvaren.base.util.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

class ExternEditBaseRemoteDataLogObserver
  implements Observer
{
  ConcurrentHashMap<String, Object> remoteData;
  
  ExternEditBaseRemoteDataLogObserver(ActivityExternEditBase base) {}
  
  @Override
  public void onSubscribe(Disposable disposable)
  {
    Logger.debug("getRemoteData onSubscribe");
    // Each subscription replaces any earlier map with a new empty one, and nothing here fills it.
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
