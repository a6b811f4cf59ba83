package android.telephony; parcelable UiccCardInfo;
