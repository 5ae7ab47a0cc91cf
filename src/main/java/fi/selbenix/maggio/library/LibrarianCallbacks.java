/*
 * One callback object serves three unrelated interfaces, and the meaning of first and second
 * depends on which method is invoked. Each method casts the two values to the types it needs, so
 * an object built with the wrong pair fails with ClassCastException when called. The failure and
 * service-connection callbacks just forward both values to static handlers. apply loads one batch
 * of stored transport events for a transport context, then loads their metadata and rebuilds each
 * event that has some, returning the list.
 */
package fi.selbenix.maggio.library;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.AutoValue_PersistedEvent;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore$$ExternalSyntheticLambda3;
import com.google.android.gms.tasks.OnFailureListener;

import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.maggio.library.billing.BillingServiceConnector;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdater;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivityCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class LibrarianCallbacks implements OnFailureListener, SQLiteEventStore.Function, BillingServiceConnector.ServiceConnectionListener {
    /**
     * Untyped payload. It is used as a Function1 by onFailure, a SQLiteEventStore by apply, and an
     * AutomaticIapRestorer by onServiceConnected.
     */
    public final Object first;
    /**
     * Paired with first: it is used as a FirebaseTokenUpdater, a TransportContext, or a Function1
     * by the same three methods.
     */
    public final Object second;

    @Override // com.google.android.gms.tasks.OnFailureListener
    public void onFailure(Exception exc) {
        FirebaseTokenUpdater.handleAnalyticsFailure((Function1) this.first, (FirebaseTokenUpdater) this.second, exc);
    }

    @Override // com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore.Function
    public Object apply(Object obj) {
        SQLiteEventStore sQLiteEventStore = (SQLiteEventStore) this.first;
        TransportContext transportContext = (TransportContext) this.second;
        SQLiteDatabase sQLiteDatabase = (SQLiteDatabase) obj;
        Encoding encoding = SQLiteEventStore.PROTOBUF_ENCODING;
        // Throws NullPointerException if the object was built with a null store.
        Objects.requireNonNull(sQLiteEventStore);
        ArrayList arrayList = new ArrayList();
        Long transportContextId = sQLiteEventStore.getTransportContextId(sQLiteDatabase, transportContext);
        // If the context has no stored id, the events query is skipped and the list stays empty.
        if (transportContextId != null) {
            // The limit argument caps the rows at the store's load batch size. The cursor callback
            // is given the list and the context to collect the rows into.
            SQLiteEventStore.tryWithCursor(sQLiteDatabase.query("events", new String[]{"_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload", "code", "inline"}, "context_id = ?", new String[]{transportContextId.toString()}, null, null, null, String.valueOf(sQLiteEventStore.config.getLoadBatchSize())), new SQLiteEventStore$$ExternalSyntheticLambda3(sQLiteEventStore, arrayList, transportContext));
        }
        HashMap hashMap = new HashMap();
        // Builds a clause such as "event_id IN (3,7)" for events with ids 3 and 7; commas go
        // between ids only, not after the last one.
        StringBuilder sb = new StringBuilder("event_id");
        sb.append(" IN (");
        for (int i = 0; i < arrayList.size(); i++) {
            sb.append(((PersistedEvent) arrayList.get(i)).getId());
            if (i < arrayList.size() - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        // The cursor callback receives the map, and the loop below reads its entries as event id
        // to a set of Metadata.
        SQLiteEventStore.tryWithCursor(sQLiteDatabase.query("event_metadata", new String[]{"event_id", "name", "value"}, sb.toString(), null, null, null, null), new AccountPickerActivityCallbacks(hashMap));
        ListIterator listIterator = arrayList.listIterator();
        while (listIterator.hasNext()) {
            PersistedEvent persistedEvent = (PersistedEvent) listIterator.next();
            // Events with no metadata entry are left exactly as loaded.
            if (hashMap.containsKey(persistedEvent.getId())) {
                EventInternal.Builder builder = persistedEvent.getEvent().toBuilder();
                for (SQLiteEventStore.Metadata metadata : (Set<SQLiteEventStore.Metadata>) hashMap.get(persistedEvent.getId())) {
                    builder.addMetadata(metadata.key, metadata.value);
                }
                // The event is replaced in place through the iterator, keeping its id and
                // transport context, so the list order is preserved.
                listIterator.set(new AutoValue_PersistedEvent(persistedEvent.getId(), persistedEvent.getTransportContext(), builder.build()));
            }
        }
        return arrayList;
    }

    @Override // fi.selbenix.maggio.library.billing.BillingServiceConnector.ServiceConnectionListener
    public void onServiceConnected() {
        AutomaticIapRestorer.restoreWhenConnected((AutomaticIapRestorer) this.first, (Function1) this.second);
    }

    public LibrarianCallbacks(Object obj, Object obj2) {
        this.first = obj;
        this.second = obj2;
    }
}
