/*
 * A Function0 whose invoke runs one of two unrelated actions, chosen by $r8$classId, with f$0 and
 * f$1 as its captured arguments.
 */
package fi.selbenix.ads;

import kotlin.jvm.functions.Function0;

import kotlinx.serialization.internal.EnumDescriptor;
import kotlinx.serialization.internal.EnumSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class AdView$$ExternalSyntheticLambda0 implements Function0 {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    public AdView$$ExternalSyntheticLambda0(int classId, Object first, Object second) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor;
        // Case 0 expects f$0 to be an AdManagerInternal and f$1 an Ad, and copies the MRAID files
        // for that ad's UUID into its container directory; any other id expects an EnumSerializer
        // and a serial name.
        switch (this.$r8$classId) {
            case 0:
                ((AdManagerInternal) this.f$0).copyMraid(((Ad) this.f$1).getUuid().toString(), ((Ad) this.f$1).getContainerDir());
                return null;
            default:
                EnumSerializer enumSerializer = (EnumSerializer) this.f$0;
                String serialName = (String) this.f$1;
                // A descriptor already set on the serializer is returned as it is. Otherwise a new
                // EnumDescriptor gets one element per enum constant, named by Enum.name(), so
                // three constants give three elements. The new descriptor is not stored, so each
                // call builds another one.
                pluginGeneratedSerialDescriptor = enumSerializer.overriddenDescriptor;
                if (pluginGeneratedSerialDescriptor == null) {
                    Enum[] values = enumSerializer.values;
                    pluginGeneratedSerialDescriptor = new EnumDescriptor(serialName, values.length);
                    for (Enum value : values) {
                        pluginGeneratedSerialDescriptor.addElement(value.name(), false);
                    }
                }
                return pluginGeneratedSerialDescriptor;
        }
    }
}
