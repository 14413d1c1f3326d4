/*
 * Bundles a list of instruments with the runnable to invoke for them. The constructor reads every
 * instrument's descriptor, rejects a list that yields none, and records whether any instrument has
 * extra data. The printed form shows only the descriptors.
 */
package app.core;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public final class CallbackRegistration {

    public static final Logger LOGGER = Logger.getLogger(CallbackRegistration.class.getName());
    /**
     * Each registration gets its own wrapper, but all of them wrap the one class-wide logger.
     */
    public final LogWrapper logWrapper = new LogWrapper(CallbackRegistration.LOGGER);
    public final List<Instrument> instruments;
    public final Runnable callback;
    public final List<InstrumentDescriptor> instrumentDescriptors;
    public final boolean hasExtraData;

    public CallbackRegistration(List<Instrument> instruments, Runnable callback) {
        this.instruments = instruments;
        this.callback = callback;
        // A null list fails here with NullPointerException from stream(), before the emptiness
        // check is reached.
        instrumentDescriptors = instruments.stream()
                .map(Instrument::getDescriptor)
                .collect(Collectors.toList());
        // An empty instrument list gives zero descriptors, so construction stops with
        // IllegalStateException and no registration exists.
        if (instrumentDescriptors.size() == 0) {
            throw new IllegalStateException("Callback with no instruments is not allowed");
        }
        // True when at least one instrument's extra-data collection has an element. For example,
        // two instruments with zero and one extra entries give true. findAny stops at the first
        // element it sees.
        hasExtraData = instruments.stream()
                .flatMap(instrument -> instrument.getExtraData().stream())
                .findAny()
                .isPresent();
    }

    /**
     * Same result as calling the constructor directly, including the exception on an empty list.
     */
    public static CallbackRegistration create(List<Instrument> instruments, Runnable callback) {
        return new CallbackRegistration(instruments, callback);
    }

    @Override
    public String toString() {
        // The callback, the instruments and hasExtraData are left out of the text.
        return "CallbackRegistration{" +
                "instrumentDescriptors=" + instrumentDescriptors +
                '}';
    }
}
