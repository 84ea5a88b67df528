package nz.co.norrivio.paymypark.purchases;

import android.app.Activity;

import app.purchase.TopUpDialogSubscriber;

import io.reactivex.rxjava3.core.Observable;

public class TopUpFacade {


    public static Observable<Integer> getCustomiseTopupObservable(Activity activity) {
        // A null activity makes the observable fail at once instead of opening the dialog.
        return activity == null ? Observable.error(new Exception()) : Observable.create(new TopUpDialogSubscriber(activity));
    }

}
