/*
 * Tests CtTelephony against the stub device that installDevice registers before every test,
 * checking each answer against the EID, IMEIs and two SIMs given there. Robolectric's
 * ShadowServiceManager controls the lookup. Tests mark the service unavailable to check waiting
 * and missing-service behaviour. Others swap in a proxy that fails once to check how remote
 * failures are retried or wrapped.
 */
package CTOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.binder.TelephonyService;
import android.binder.aidl.ITelephonyService;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CtTelephonyTest
{
    private static final String EID = "89049032000001000000000000000001";
    private static final String IMEI_0 = "356938035643809";
    private static final String IMEI_1 = "356938035643817";

    private TelephonyService device;

    @Before
    public void installDevice() {
        // Slot 0 holds subscription 1 and slot 1 holds subscription 2, so the same number reaches
        // different SIMs depending on whether a call takes a slot or a subscription id.
        device = new TelephonyService(EID, new String[] {IMEI_0, IMEI_1}, TelephonyManager.NETWORK_TYPE_LTE)
                .addSim(0, 1, "8901260000000000001", "310260000000001")
                .addSim(1, 2, "8901260000000000002", "310260000000002")
                .install();
    }

    private CtTelephony connect() {
        return new CtTelephony(RuntimeEnvironment.getApplication());
    }

    /** Installs the device behind a service whose getEid throws the given failure the first time. */
    private int[] installFailingOnce(RemoteException failure) {
        // A one-element array lets the lambda keep a count, and returning it lets a test check how
        // often getEid reached the service.
        int[] calls = {0};
        ITelephonyService failing = (ITelephonyService) Proxy.newProxyInstance(
                ITelephonyService.class.getClassLoader(), new Class<?>[] {ITelephonyService.class},
                (proxy, method, args) -> {
                    // Only the first getEid throws, and every getEid is counted, so one retry
                    // leaves the count at 2; all other methods go straight to the stub.
                    if (method.getName().equals("getEid") && calls[0]++ == 0) throw failure;
                    return method.invoke(device, args);
                });
        // Registering under the same name puts the proxy in place of the stub that installDevice
        // registered for this test.
        ShadowServiceManager.addBinderService(TelephonyService.SERVICE_NAME, ITelephonyService.class, failing);
        return calls;
    }

    @Test
    public void connectFindsAServiceThatAppearsAfterConstruction() {
        // The service is hidden while CtTelephony is built and shown again before the first call,
        // so the passing test shows the lookup still succeeds at call time.
        ShadowServiceManager.setServiceAvailability(TelephonyService.SERVICE_NAME, false);
        CtTelephony telephony = connect();
        ShadowServiceManager.setServiceAvailability(TelephonyService.SERVICE_NAME, true);
        assertEquals(EID, telephony.getEid());
    }

    @Test
    public void getDeviceIdGivesTheCurrentSlotsDeviceId() {
        assertEquals(IMEI_0, connect().getDeviceId(0));
    }

    @Test
    public void getImeiGivesTheCurrentOrTheGivenSlotsImei() {
        CtTelephony telephony = connect();
        assertEquals(IMEI_0, telephony.getImei());
        assertEquals(IMEI_1, telephony.getImei(1));
    }

    @Test
    public void getSubscriberIdGivesTheCurrentOrTheGivenSubscriptionsImsi() {
        CtTelephony telephony = connect();
        assertEquals("310260000000001", telephony.getSubscriberId());
        assertEquals("310260000000002", telephony.getSubscriberId(2));

        // A device with no SIMs is registered over the first, so no subscription id has an IMSI in
        // the stub and the answer is null.
        new TelephonyService(EID, new String[] {IMEI_0}, TelephonyManager.NETWORK_TYPE_LTE).install();
        assertNull(connect().getSubscriberId());
    }

    @Test
    public void getSlotIndexGivesTheCurrentSlot() {
        assertEquals(0, connect().getSlotIndex());
    }

    @Test
    public void getUiccCardsInfoListsEveryCard() {
        List<UiccCardInfo> cards = connect().getUiccCardsInfo();
        assertEquals(2, cards.size());
        // Cards come in the order the SIMs were added, so index 1 is the SIM in slot 1, and the
        // stub gives every card the device's one EID.
        assertEquals(1, cards.get(1).getPhysicalSlotIndex());
        assertEquals(EID, cards.get(1).getEid());
    }

    @Test
    public void getActiveSubscriptionInfoForSimSlotIndexGivesThatSlotsSubscription() {
        SubscriptionInfo info = connect().getActiveSubscriptionInfoForSimSlotIndex(1);
        assertEquals(2, info.getSubscriptionId());
        assertEquals(1, info.getSimSlotIndex());
    }

    @Test
    public void sendATCommandGivesTheModemsAnswer() {
        // The stub answers AT+CGSN with the current slot's IMEI followed by CRLF, OK and CRLF, and
        // slot 0 is current at the start.
        assertEquals(IMEI_0 + "\r\nOK\r\n", connect().sendATCommand("AT+CGSN", 1000));
    }

    @Test
    public void preferredNetworkTypeReadsBackWhatWasSet() {
        CtTelephony telephony = connect();
        // Here 1 is a subscription id, meaning the SIM in slot 0.
        assertTrue(telephony.setPreferredNetworkType(1, TelephonyManager.NETWORK_TYPE_NR));
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, telephony.getPreferredNetworkType(1));
    }

    @Test
    public void setDataPreferrenceMovesTheCurrentSlot() {
        CtTelephony telephony = connect();
        // The stub returns 0 on success and -1 when no SIM is in that slot.
        assertEquals(0, telephony.setDataPreferrence(1));
        assertEquals(1, telephony.getSlotIndex());
    }

    @Test
    public void getSimSerialNumberGivesThatSlotsIccid() {
        assertEquals("8901260000000000002", connect().getSimSerialNumber(1));
    }

    @Test
    public void getEidGivesTheDevicesEid() {
        assertEquals(EID, connect().getEid());
    }

    /** Each call polls for about 21 seconds before it gives up. */
    @Test
    public void aMissingServiceGivesTheSentinelOrThrows() {
        ShadowServiceManager.setServiceAvailability(TelephonyService.SERVICE_NAME, false);
        CtTelephony telephony = connect();
        assertNull(telephony.getImei());
        // Both calls wait out the polling, so this test takes about 42 seconds.
        assertThrows(RuntimeException.class, telephony::getEid);
    }

    @Test
    public void aDeadServiceIsReconnectedAndCalledAgain() {
        int[] calls = installFailingOnce(new DeadObjectException());
        assertEquals(EID, connect().getEid());
        // A count of 2 means the first getEid failed with DeadObjectException and exactly one
        // retry reached the stub.
        assertEquals(2, calls[0]);
    }

    @Test
    public void anyOtherRemoteExceptionBecomesARuntimeException() {
        RemoteException failure = new RemoteException("modem down");
        installFailingOnce(failure);
        RuntimeException thrown = assertThrows(RuntimeException.class, connect()::getEid);
        // assertSame checks that the cause is the very exception the proxy threw, not a copy or a
        // new wrapper.
        assertSame(failure, thrown.getCause());
    }
}
