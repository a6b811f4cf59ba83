package android.binder.aidl;

import android.telephony.SubscriptionInfo;
import android.telephony.UiccCardInfo;

/** The device's telephony service, as CtTelephony calls it. */
interface ITelephonyService
{
    String getDeviceId(int slotIndex);
    String getImei(int slotIndex);
    String getSubscriberId(int subId);
    int getSlotIndex();
    List<UiccCardInfo> getUiccCardsInfo();
    SubscriptionInfo getActiveSubscriptionInfoForSimSlotIndex(int slotIndex);
    String sendATCommand(String atCommand, int timeOutMsec);
    boolean setPreferredNetworkType(int subId, int networkType);
    int getPreferredNetworkType(int subId);
    int setDataPreferrence(int slotIndex);
    String getSimSerialNumber(int slotIndex);
    String getEid();
}
