package Quavora.NCache.Common;

/** Frees what an object holds. */
public interface IDisposable {

    void dispose();
}
