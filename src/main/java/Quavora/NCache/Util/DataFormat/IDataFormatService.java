package Quavora.NCache.Util.DataFormat;

import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Enum.UserObjectType;

import tangible.RefObject;

/** Converts data between the form the cache stores and the form the client gets. */
public interface IDataFormatService {

    Object GetClientData(Object data, RefObject<BitSet> flag);

    Object GetCacheData(Object data, BitSet flag);

    <T> T GetCacheData(Object data, BitSet flag, UserObjectType userObjectType);
}
