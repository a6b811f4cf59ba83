package CTOS;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class CtTelephonyBinder
{
    private final String TAG = "CtBinder";
    private final String Version = "0.0.1";
    private IBinder binder;

    public CtTelephonyBinder () {
        binder = null;
        Log.i(TAG, "VR_" + Version);
    }

    public IBinder getBinder(){
        return binder;
    }

    /**
     * Tries once per second up to timeout times, then once more if every try failed. With timeout
     * 20, that is up to 21 lookups over about 20 seconds; with 0 or less, exactly one. An interrupt
     * ends the waiting at once, with one last lookup, and stays set for the caller.
     */
    public int getAPIService(String name, int timeout){
        int ret = -1;
        int con = 0;

        while(con < timeout){
            if(0 == getAPIService(name)){
                ret = 0;
                break;
            }else{
                ret = -1;
            }

            try {
                Thread.sleep(1000);	//sleep 1 sec
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
            con++;
        }
        if(-1 == ret){
            ret = getAPIService(name);
        }

        return ret;
    }

    /**
     * ServiceManager is not in the public SDK, so it is reached by reflection. getService is
     * static, so invoke takes no receiver object. On any exception, the binder field keeps its
     * earlier value.
     */
    private int getAPIService(String name){

        try {
            Class<?> cl = Class.forName("android.os.ServiceManager");
            Method getService = cl.getMethod("getService", String.class);
            binder = (IBinder) getService.invoke(null, name);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        if(null !=  binder){
            Log.d(TAG, "Find binder " + name);
            return 0;
        }else{
            Log.d(TAG, "Service is null " + name);
            return -1;
        }
    }
}
