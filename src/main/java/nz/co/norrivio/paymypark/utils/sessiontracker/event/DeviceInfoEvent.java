/*
 * Device-info event with type "di" whose log, filled in at construction, describes the handset
 * from android.os.Build fields.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker.event;

import android.os.Build;

public class DeviceInfoEvent extends AbstractEvent {

    public DeviceInfoEvent() {
        super("di");
        this.log = collectInfo();
    }

    /**
     * Builds comma-separated key:value pairs such as
     * "model:X,apiLevel:30,brand:Y,manufacture:Z,device:W"; if anything throws, the stack trace is
     * printed and an empty string is returned, because the result is only assigned once every part
     * is built.
     */
    private String collectInfo() {
        String all = "";
        try {
            String phone = "model:"+android.os.Build.MODEL;
            String api = ",apiLevel:"+android.os.Build.VERSION.SDK_INT;
            String brand = ",brand:"+ Build.BRAND;
            String manufacture = ",manufacture:"+ Build.MANUFACTURER;
            String device = ",device:"+ Build.DEVICE;
            all = phone + api + brand + manufacture + device;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all;
    }

}
