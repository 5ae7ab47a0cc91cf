package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad flight and the index of the spread it is placed at.
 */
public class SlotAdInfo {
    private final SlotAdFlight mSlotAdFlight;
    private final int mSpreadIndex;

    /**
     * The spread index is stored as given, with no range check against the issue.
     */
    public SlotAdInfo(SlotAdFlight slotAdFlight, int spreadIndex) {
        mSlotAdFlight = slotAdFlight;
        mSpreadIndex = spreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }

    @Override
    public String toString() {
        return "SlotAdInfo{flight=" + mSlotAdFlight + ", spreadIndex=" + mSpreadIndex + '}';
    }
}
