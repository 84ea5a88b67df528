/*
 * Sets a view's background to a drawable resource that is decoded into a Bitmap.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class BitmapUtils {
    public static void setBackgroundDrawable(Context context, View view,int id){
        if(context ==null || view == null){
            return;
        }
        // Any error while decoding or setting the background is only printed, and the caller is
        // not told.
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            view.setBackground(new BitmapDrawable(context.getResources(),bitmap));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
