/*
 * Bundles small unrelated callbacks behind one Function1, and the id given at construction picks
 * which branch invoke runs. The branches add broadcast actions to IntentFilters, read the current
 * pick of a Clash proxy group, convert UUIDs to and from strings, open the entries of a zip file
 * as a one-shot sequence, and do small null, existence and regex checks. Each instance keeps only
 * its final id, so one object runs the same branch on every call.
 */
package com.github.kr328.clash.util;

import android.content.IntentFilter;

import androidx.activity.result.ActivityResultRegistry$generateRandomNumber$1;

import com.github.kr328.clash.common.constants.Intents;
import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.core.model.Proxy$Type;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipFile;

import kotlin.Unit;
import kotlin.collections.CollectionsKt__IteratorsJVMKt$iterator$1;
import kotlin.io.LinesSequence;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.text.MatchGroup;
import kotlin.text.MatcherMatchResult;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonImpl;

public final /* synthetic */ class ApplicationKt$$ExternalSyntheticLambda0 implements Function1 {
    /**
     * Set once at construction, and any id outside 0 to 14 falls through to the identity branch.
     */
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ ApplicationKt$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.$r8$classId) {
            case 0:
                // Tests a path string for an existing file or directory.
                return Boolean.valueOf(new File((String) obj).exists());
            case 1:
                // The branches that configure a filter add their actions in place and return Unit.
                IntentFilter intentFilter = (IntentFilter) obj;
                intentFilter.addAction(Intents.ACTION_CLASH_REQUEST_STOP);
                return unit;
            case 2:
                IntentFilter intentFilter2 = (IntentFilter) obj;
                intentFilter2.addAction(Intents.ACTION_PROFILE_CHANGED);
                intentFilter2.addAction(Intents.ACTION_OVERRIDE_CHANGED);
                return unit;
            case 3:
                // Cases 3 and 6 do the same thing: a group whose type is not Selector, or whose
                // current pick is empty, yields null.
                JsonImpl jsonImpl = Clash.ConfigurationOverrideJson;
                ProxyGroup queryGroup = Clash.queryGroup((String) obj, ProxySort.Default);
                Proxy$Type proxy$Type = Proxy$Type.Selector;
                Proxy$Type proxy$Type2 = queryGroup.type;
                if (proxy$Type2 != proxy$Type) {
                    return null;
                }
                String str2 = queryGroup.now;
                // For example, a Selector group whose now is "" returns null rather than an empty
                // name.
                if (str2.length() > 0) {
                    return str2;
                }
                return null;
            case 4:
            // Cases 4 and 5 share one body.
            case 5:
                ((IntentFilter) obj).addAction(Intents.ACTION_PROFILE_LOADED);
                return unit;
            case 6:
                JsonImpl jsonImpl2 = Clash.ConfigurationOverrideJson;
                ProxyGroup queryGroup2 = Clash.queryGroup((String) obj, ProxySort.Default);
                Proxy$Type proxy$Type3 = Proxy$Type.Selector;
                Proxy$Type proxy$Type4 = queryGroup2.type;
                if (proxy$Type4 != proxy$Type3) {
                    return null;
                }
                String str3 = queryGroup2.now;
                if (str3.length() > 0) {
                    return str3;
                }
                return null;
            case 7:
                ((IntentFilter) obj).addAction("android.intent.action.TIMEZONE_CHANGED");
                return unit;
            case 8:
                String str4 = (String) obj;
                // Blank text such as "  " maps to null, while non-blank malformed text makes
                // UUID.fromString throw IllegalArgumentException.
                if (!StringsKt.isBlank(str4)) {
                    return UUID.fromString(str4);
                }
                return null;
            case 9:
                UUID uuid = (UUID) obj;
                // This is the inverse of case 8: a null UUID becomes "", which case 8 turns back
                // into null.
                return uuid == null ? "" : uuid.toString();
            case 10:
                String str5 = (String) obj;
                try {
                    // The entry enumeration is turned into an iterator and wrapped so the sequence
                    // can be iterated only once, and an IOException from opening the zip escapes
                    // unchecked through sneakyThrow.
                    return new ConstrainedOnceSequence(new LinesSequence(4, new CollectionsKt__IteratorsJVMKt$iterator$1(new ZipFile(str5).entries())));
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            case 11:
                // Group 1 is null when that capture group took no part in the match, and then the
                // result is null.
                MatchGroup matchGroup = ((MatcherMatchResult) obj).groups.get(1);
                if (matchGroup != null) {
                    return matchGroup.value;
                }
                return null;
            case 12:
                Boolean bool = (Boolean) obj;
                // Unboxing makes a null argument throw NullPointerException, and otherwise the
                // flag is dropped.
                bool.booleanValue();
                return unit;
            case 13:
                return ActivityResultRegistry$generateRandomNumber$1.INSTANCE.invoke();
            case 14:
                return Boolean.valueOf(obj == null);
            default:
                // Unknown ids return the argument unchanged.
                return obj;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is not checked at runtime, so the original exception escapes as it is and the
        // declared return is never reached.
        throw (T) thrown;
    }
}
