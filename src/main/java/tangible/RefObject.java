package tangible;

/** Holder for a value passed by reference. */
public final class RefObject<T> {

    public T argvalue;

    public RefObject(T refarg) {
        argvalue = refarg;
    }
}
