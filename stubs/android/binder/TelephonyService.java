/*
 * A plain stand-in for the device's telephony service: not the service itself. It answers
 * CtTelephony's calls from a small device that whoever installs it describes, and registers itself
 * with Robolectric's ShadowServiceManager under the name that CtTelephony looks up.
 */
package android.binder;

import android.binder.aidl.ITelephonyService;
import android.telephony.SubscriptionInfo;
import android.telephony.UiccCardInfo;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.UiccCardInfoBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers queries from the SIMs added through addSim and from one IMEI per slot, finding a SIM by
 * slot or subscription id and giving null, -1 or false when none matches. setDataPreferrence
 * changes the current slot that AT+CGSN and AT+CIMI read. Preferred network types are kept per
 * subscription and fall back to the constructor's default.
 */
public class TelephonyService extends ITelephonyService.Stub
{
    public static final String SERVICE_NAME = "android.binder.TelephonyService";

    private static class Sim
    {
        final int slot;
        final int subId;
        final String iccid;
        final String imsi;

        Sim(int slot, int subId, String iccid, String imsi) {
            this.slot = slot;
            this.subId = subId;
            this.iccid = iccid;
            this.imsi = imsi;
        }
    }

    private final String eid;
    private final String[] imeis;
    private final int defaultNetworkType;
    private final List<Sim> sims = new ArrayList<>();
    private final Map<Integer, Integer> networkTypes = new HashMap<>();
    private int slotIndex = 0;

    /** A device with the given EID, one IMEI per slot, and the network type each SIM starts with. */
    public TelephonyService(String eid, String[] imeis, int defaultNetworkType) {
        this.eid = eid;
        this.imeis = imeis;
        this.defaultNetworkType = defaultNetworkType;
    }

    public TelephonyService addSim(int slot, int subId, String iccid, String imsi) {
        sims.add(new Sim(slot, subId, iccid, imsi));
        return this;
    }

    /** Registers this service where CtTelephony looks it up. */
    public TelephonyService install() {
        ShadowServiceManager.addBinderService(SERVICE_NAME, ITelephonyService.class, this);
        return this;
    }

    private Sim simInSlot(int slot) {
        for (Sim sim : sims) {
            if (sim.slot == slot) return sim;
        }
        return null;
    }

    private Sim simOf(int subId) {
        for (Sim sim : sims) {
            if (sim.subId == subId) return sim;
        }
        return null;
    }

    @Override
    public String getDeviceId(int slot) {
        return getImei(slot);
    }

    @Override
    public String getImei(int slot) {
        return slot >= 0 && slot < imeis.length ? imeis[slot] : null;
    }

    @Override
    public String getSubscriberId(int subId) {
        Sim sim = simOf(subId);
        return sim == null ? null : sim.imsi;
    }

    @Override
    public int getSlotIndex() {
        return slotIndex;
    }

    @Override
    public List<UiccCardInfo> getUiccCardsInfo() {
        List<UiccCardInfo> cards = new ArrayList<>();
        for (Sim sim : sims) {
            // Every SIM is reported as an eUICC sharing the one EID, whereas a real device reports
            // each card as it is.
            cards.add(UiccCardInfoBuilder.newBuilder()
                    .setPhysicalSlotIndex(sim.slot).setIccId(sim.iccid)
                    .setEid(eid).setIsEuicc(true).build());
        }
        return cards;
    }

    @Override
    public SubscriptionInfo getActiveSubscriptionInfoForSimSlotIndex(int slot) {
        Sim sim = simInSlot(slot);
        if (sim == null) return null;
        return SubscriptionInfoBuilder.newBuilder()
                .setId(sim.subId).setSimSlotIndex(sim.slot).setIccId(sim.iccid).buildSubscriptionInfo();
    }

    /** A tiny modem: AT, AT+CGSN (IMEI) and AT+CIMI (IMSI) of the current slot. */
    @Override
    public String sendATCommand(String atCommand, int timeOutMsec) {
        String answer = null;
        if ("AT+CGSN".equals(atCommand)) {
            answer = getImei(slotIndex);
        } else if ("AT+CIMI".equals(atCommand)) {
            Sim sim = simInSlot(slotIndex);
            answer = sim == null ? null : sim.imsi;
        } else if ("AT".equals(atCommand)) {
            return "OK\r\n";
        }
        return answer == null ? "ERROR\r\n" : answer + "\r\nOK\r\n";
    }

    @Override
    public boolean setPreferredNetworkType(int subId, int networkType) {
        if (simOf(subId) == null) return false;
        networkTypes.put(subId, networkType);
        return true;
    }

    @Override
    public int getPreferredNetworkType(int subId) {
        if (simOf(subId) == null) return -1;
        return networkTypes.getOrDefault(subId, defaultNetworkType);
    }

    @Override
    public int setDataPreferrence(int slot) {
        if (simInSlot(slot) == null) return -1;
        slotIndex = slot;
        return 0;
    }

    @Override
    public String getSimSerialNumber(int slot) {
        Sim sim = simInSlot(slot);
        return sim == null ? null : sim.iccid;
    }

    @Override
    public String getEid() {
        return eid;
    }
}
