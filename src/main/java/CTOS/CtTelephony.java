/*
 * Gives callers telephony queries and commands by forwarding each one to a remote service that is
 * looked up by name and reached through a binder proxy. Every public method first calls initCheck,
 * which reuses the cached proxy in mService while init_flag is true and otherwise blocks to look
 * the service up again. If the remote side has died (DeadObjectException), the method does one
 * immediate lookup and calls itself again. Any other RemoteException is rethrown as an unchecked
 * RuntimeException. All calls share mService and init_flag, and both are written only by
 * initService.
 */
package CTOS;

import android.binder.aidl.ITelephonyService;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.telephony.SubscriptionInfo;
import android.telephony.UiccCardInfo;
import android.util.Log;

import java.util.List;

public class CtTelephony
{
    private static final String _VERSION = "0.0.10";

    private static final String TAG = "CtTelephony SDK";
    /**
     * Does the name lookup by reflection and keeps the last binder it found, which initService
     * wraps into mService.
     */
    private CtTelephonyBinder ctBinder = new CtTelephonyBinder();
    private static final String SERVICE_NAME = "android.binder.TelephonyService";
    private ITelephonyService mService;
    private Context mContext;
    /**
     * Becomes true only after initService has built a non-null proxy; while it is true, initCheck
     * skips the lookup entirely.
     */
    private boolean init_flag = false;

    /**
     * The timeout counts retry rounds of about one second each. Returns 0 only when both the
     * binder lookup and the proxy conversion succeed; with 0 it does exactly one lookup and never
     * sleeps.
     */
    private int initService(int timeout)
    {
        int ret = ctBinder.getAPIService(SERVICE_NAME, timeout);
        if(0 == ret)
        {
        	mService = ITelephonyService.Stub.asInterface(ctBinder.getBinder());
            
            if (mService != null)
            {
            	init_flag = true;
            	ret = 0;
            }
            else
            {
                ret = -1;
            }
        }
        else
        {
            // Clearing the flag makes the next public call go through the full blocking lookup in
            // initCheck.
            init_flag = false;
            Log.d(TAG, "init timeout");
            ret = -1;
        }
        return ret;
    }

    /**
     * Runs at the start of every public method and returns 0 when the service is usable. A
     * disconnected caller can block here for up to about 20 seconds.
     */
    private int initCheck(String funName)
    {
        // Passed to getAPIService, so 20 means up to 21 lookups spread over roughly 20 seconds
        // before giving up.
        final int TIMEOUT = 20;

        Log.d(TAG, "Call " + funName);
        if (init_flag) // already connected
        {
            return 0;
        }
        else // check again
        {
            Log.d(TAG, "Check service");
            return initService(TIMEOUT);
        }
    }


    public CtTelephony(Context context) {
        Log.d(TAG, "version : " + _VERSION);
        mContext = null;
        mService = null;
        // Only one lookup with no waiting, and the result is ignored, so the object is created
        // even when the service is absent; the first public call then retries through initCheck.
        initService(0);
    }

    /**
     * Returns the device ID for the service's current slot.
     */
    public String getDeviceId(int slotIndex) {
        try {
            if(0 != initCheck("getDeviceId"))
            {
                return null;
            }

            return mService.getDeviceId(mService.getSlotIndex());
        } catch (DeadObjectException e) {
            // DeadObjectException is a subclass of RemoteException, so this catch must stay first.
            // The single lookup either refreshes mService or clears init_flag; in the latter case
            // the retried call waits in initCheck and returns null if the service is still
            // missing.
            initService(0);
            return getDeviceId(slotIndex);
        } catch (RemoteException e) {
            // Remote failures other than a dead binder reach the caller unchecked, and no
            // reconnect is attempted here.
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

    /**
     * Returns the device IMEI for the current slot.
     */
    public String getImei() {
        try {
            if(0 != initCheck("getImei"))
            {
                return null;
            }

            return mService.getImei(mService.getSlotIndex());
        } catch (DeadObjectException e) {
            initService(0);
            return getImei();
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

    /**
     * Returns the device IMEI for the given slot.
     */
    public String getImei(int slotIndex) {
        try {
            if(0 != initCheck("getImei"))
            {
                return null;
            }

            return mService.getImei(slotIndex);
        } catch (DeadObjectException e) {
            initService(0);
            return getImei(slotIndex);
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }



    /**
     * Returns the subscriber ID of the subscription in the current slot, or null if it has none.
     */
    public String getSubscriberId() {
        try {
            if(0 != initCheck("getSubscriberId"))
            {
                return null;
            }

            // getSlotIndex and the subscription lookup each run their own initCheck and retry
            // handling. A failure inside them arrives as a RuntimeException, which passes through
            // this method's catches.
            SubscriptionInfo subInfo = getActiveSubscriptionInfoForSimSlotIndex(getSlotIndex());
            if(null == subInfo)
            {
                // An empty slot, or one with no active subscription, gives null rather than an
                // error.
                return null;
            }
            int subId = subInfo.getSubscriptionId();
            return mService.getSubscriberId(subId);
        } catch (DeadObjectException e) {
            initService(0);
            return getSubscriberId();
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

    public String getSubscriberId(int subId) {
        try {
            if(0 != initCheck("getSubscriberId"))
            {
                return null;
            }

            return mService.getSubscriberId(subId);
        } catch (DeadObjectException e) {
            initService(0);
            return getSubscriberId(subId);
        } catch (RemoteException e) {
            // Unlike the methods above, this one also does a fresh lookup before throwing, so the
            // next call may find a new binder.
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }


    // CTOS API
    /**
     * Retrieves the slot index of the ICC.
     */
    public int getSlotIndex() {
        try {
            if(0 != initCheck("getSlotIndex"))
            {
                // The result is an int, so -1 stands for no connection where the other methods
                // return null.
                return -1;
            }

            return mService.getSlotIndex();
        } catch (DeadObjectException e) {
            initService(0);
            return getSlotIndex();
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

    /**
     * Returns the UICC card information Class.
     */
    public List<UiccCardInfo> getUiccCardsInfo() {
        try {
            if(0 != initCheck("getUiccCardsInfo"))
            {
                return null;
            }

            return mService.getUiccCardsInfo();
        } catch (DeadObjectException e) {
            initService(0);
            return getUiccCardsInfo();
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

    /**
     * Returns the active subscription info for the given SIM slot.
     */
    public SubscriptionInfo getActiveSubscriptionInfoForSimSlotIndex(int slotIndex) {

        try {
            if(0 != initCheck("getActiveSubscriptionInfoForSimSlotIndex"))
            {
                return null;
            }

            return mService.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
        } catch (DeadObjectException e) {
            initService(0);
            return getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

    /**
     * Send AT Command to Baseband.
     */
    public String sendATCommand(String atCommand,int timeOutMsec){

        try {
            if(0 != initCheck("sendATCommand"))
            {
                return null;
            }

            // The command string and the millisecond timeout are passed to the service unchanged;
            // the wait, if any, happens on the remote side.
            return mService.sendATCommand(atCommand, timeOutMsec);
        } catch (DeadObjectException e) {
            initService(0);
            return sendATCommand(atCommand, timeOutMsec);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

    /**
     * Set Preferred Network Type
     */
    public boolean setPreferredNetworkType(int subId,int networkType){

        try {
            if(0 != initCheck("setPreferredNetworkType"))
            {
                // Returns false when there is no connection, so callers cannot tell this apart
                // from the service refusing the change.
                return false;
            }

            return mService.setPreferredNetworkType(subId, networkType);
        } catch (DeadObjectException e) {
            initService(0);
            return setPreferredNetworkType(subId, networkType);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }


    /**
     * Get Preferred Network Type
     */
    public int getPreferredNetworkType(int subId){

        try {
            if(0 != initCheck("getPreferredNetworkType"))
            {
                // Same -1 convention as getSlotIndex when the service cannot be reached.
                return -1;
            }

            return mService.getPreferredNetworkType(subId);
        } catch (DeadObjectException e) {
            initService(0);
            return getPreferredNetworkType(subId);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

    /**
     * Set Data Preference
     */
    public int setDataPreferrence(int slotIndex){

        try {
            if(0 != initCheck("setDataPreferrence"))
            {
                // Same -1 convention as getSlotIndex when the service cannot be reached.
                return -1;
            }

            return mService.setDataPreferrence(slotIndex);
        } catch (DeadObjectException e) {
            initService(0);
            return setDataPreferrence(slotIndex);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

    /**
     * Retrieves the serial number of the ICC, if applicable.
     */
    public String getSimSerialNumber(int slotIndex) {
        try {
            if(0 != initCheck("getSimSerialNumber"))
            {
                // The RemoteException thrown here is caught by this method's own RemoteException
                // handler. That handler does one lookup and then throws a RuntimeException, so
                // this method fails loudly instead of returning null when no service is found.
                throw new RemoteException("Failed to call telephony manager");
            }
            return mService.getSimSerialNumber(slotIndex);
        } catch (DeadObjectException e) {
            initService(0);
            return getSimSerialNumber(slotIndex);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }


    /**
     * Retrieves the current eid.
     */
    public String getEid() {
        try {
            if(0 != initCheck("getEid"))
            {
                // As in getSimSerialNumber, being unable to connect ends in a RuntimeException
                // rather than null, after one more lookup.
                throw new RemoteException("Failed to call telephony manager");
            }
            return mService.getEid();
        } catch (DeadObjectException e) {
            initService(0);
            return getEid();
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
    }

}
