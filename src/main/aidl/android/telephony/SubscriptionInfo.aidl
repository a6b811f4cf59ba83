package android.telephony; parcelable SubscriptionInfo;
