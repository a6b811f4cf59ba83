/*
 * Describes a stub device with one EID, two IMEIs, LTE as the starting network type and two SIMs
 * (slot 0 as subscription 1, slot 1 as subscription 2), registers it, then builds a CtTelephony on
 * the Robolectric application and prints what each call returns. The calls share one device state
 * in a fixed order: the network type set and the data slot moved here change what later lines
 * print.
 */
import CTOS.CtTelephony;
import android.binder.TelephonyService;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, on the device's stand-in from stubs/ under Robolectric:
 * mvn -B test -Dtest=CtTelephonyExample
 */
@RunWith(RobolectricTestRunner.class)
public class CtTelephonyExample
{
    @Test
    public void run() {
        new TelephonyService("89049032000001000000000000000001",
                new String[] {"356938035643809", "356938035643817"},
                TelephonyManager.NETWORK_TYPE_LTE)
                .addSim(0, 1, "8901260000000000001", "310260000000001")
                .addSim(1, 2, "8901260000000000002", "310260000000002")
                .install();

        CtTelephony telephony = new CtTelephony(RuntimeEnvironment.getApplication());
        System.out.println("getSlotIndex() = " + telephony.getSlotIndex());
        System.out.println("getDeviceId(0) = " + telephony.getDeviceId(0));
        System.out.println("getImei() = " + telephony.getImei());
        System.out.println("getImei(1) = " + telephony.getImei(1));
        System.out.println("getSubscriberId() = " + telephony.getSubscriberId());
        System.out.println("getSubscriberId(2) = " + telephony.getSubscriberId(2));
        System.out.println("getUiccCardsInfo() = " + telephony.getUiccCardsInfo());
        System.out.println("getActiveSubscriptionInfoForSimSlotIndex(1) = "
                + telephony.getActiveSubscriptionInfoForSimSlotIndex(1));
        // The stub answers AT+CIMI with the current slot's IMSI, so "310260000000001\r\nOK\r\n"
        // prints as "310260000000001 OK" after trim and replace.
        System.out.println("sendATCommand(\"AT+CIMI\", 1000) = "
                + telephony.sendATCommand("AT+CIMI", 1000).trim().replace("\r\n", " "));
        System.out.println("setPreferredNetworkType(1, NR) = "
                + telephony.setPreferredNetworkType(1, TelephonyManager.NETWORK_TYPE_NR));
        System.out.println("getPreferredNetworkType(1) = " + telephony.getPreferredNetworkType(1));
        // Subscription 2 was never set, so the stub answers with its starting type, LTE, rather
        // than NR.
        System.out.println("getPreferredNetworkType(2) = " + telephony.getPreferredNetworkType(2));
        System.out.println("getSimSerialNumber(1) = " + telephony.getSimSerialNumber(1));
        System.out.println("getEid() = " + telephony.getEid());
        System.out.println("setDataPreferrence(1) = " + telephony.setDataPreferrence(1));
        // Repeated after setDataPreferrence(1): the stub now reports slot 1, so getImei() should
        // give the second IMEI.
        System.out.println("getSlotIndex() = " + telephony.getSlotIndex());
        System.out.println("getImei() = " + telephony.getImei());
    }
}
