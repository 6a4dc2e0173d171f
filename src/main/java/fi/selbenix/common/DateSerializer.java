package fi.selbenix.common;

import fi.selbenix.common.appconfig.DateFormats;
import fi.selbenix.common.appconfig.DateParserKt;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Parses with whichever configured format matches, but always writes with the first format. That
 * first format must be one the parser accepts, or values will not round-trip.
 */
public final class DateSerializer implements KSerializer<Date> {
    private final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING.INSTANCE);
    private final List<DateFormat> formats = DateFormats.INSTANCE.formats();

    @Override // kotlinx.serialization.DeserializationStrategy
    public Date deserialize(Decoder decoder) {
        String decodeString = decoder.decodeString();
        Date parseDate = DateParserKt.parseDate(this.formats, decodeString);
        if (parseDate == null) {
            // deserialize cannot declare a checked exception, so sneakyThrow lets a plain
            // Exception escape instead.
            throw sneakyThrow(new Exception("Could not parse date string: " + decodeString));
        }
        return parseDate;
    }

    @Override // kotlinx.serialization.SerializationStrategy, kotlinx.serialization.KSerializer
    public SerialDescriptor getDescriptor() {
        return this.descriptor;
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public void serialize(Encoder encoder, Date value) {
        // first() throws if the configured format list is empty.
        String format = CollectionsKt.first(this.formats).format(value);
        encoder.encodeString(format);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
