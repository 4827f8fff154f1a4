/*
 * Logs the lifecycle of a remote-data stream. onSubscribe logs and starts an empty pending map,
 * onNext ignores every value, and errors and completion are only logged.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.base;

import com.elvaren.base.util.log.Logger;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.concurrent.ConcurrentHashMap;

class RemoteDataLogObserver implements Observer {
   ConcurrentHashMap<String, Object> pending;
   final CandyActivity activity;

   RemoteDataLogObserver(CandyActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onSubscribe(Disposable disposable) {
      Logger.e(" ************** getRemoteData onSubscribe **************");
      // The map is replaced on every subscription, so a reused observer starts with an empty one.
      this.pending = new ConcurrentHashMap<>();
   }

   @Override
   public void onError(Throwable error) {
      Logger.e("************** getRemoteData onError : " + error + " **************");
   }

   @Override
   public void onComplete() {
      Logger.e("************** getRemoteData onComplete **************");
   }

   @Override
   public void onNext(Object value) {
   }
}
