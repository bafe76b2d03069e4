/*
 * Writes an OperationResult to a compact stream, wrapping the contained operation in
 * WriteOperationWrapper or DataStructureOperationWrapper. The properties map and, when given, the
 * TypeInfoMap are passed on to those wrappers. Each field is preceded by a boolean presence flag,
 * and an outer flag marks whether a result is present at all.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import com.quavora.ncache.runtime.datasourceprovider.DataStructureWriteOperation;
import com.quavora.ncache.runtime.datasourceprovider.OperationResult;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperation;
import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;
import com.quavora.ncache.serialization.util.TypeInfoMap;

import java.io.IOException;
import java.util.Map;

public class OperationResultWrapper implements InternalCompactSerializable {

    OperationResult operationResult;
    Map<String, String> properties;
    /**
     * Only the three-argument constructor sets this, so otherwise null is handed to
     * WriteOperationWrapper.
     */
    TypeInfoMap typeInfoMap;

    public OperationResultWrapper(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResultWrapper(OperationResult operationResult, Map<String, String> prop,  TypeInfoMap typeInfoMap) {
        this.operationResult = operationResult;
        this.properties = prop;
        this.typeInfoMap = typeInfoMap;
    }

    public OperationResultWrapper(OperationResult operationResult, Map<String, String> prop) {
        this.operationResult = operationResult;
        this.properties = prop;
    }

    public OperationResultWrapper() {
    }

    public OperationResultWrapper(Object value) {
    }

    @Override
    public void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException {
    }

    @Override
    public void Serialize(CompactWriter writer) throws IOException {
        if (this.operationResult != null) {
            writer.Write(true);

            // The update flag is written twice when true (true, true) and once when false (false),
            // so a reader must read the second boolean only after a true flag.
            if (this.operationResult.getUpdateInCache()) {
                writer.Write(true);
                writer.Write(this.operationResult.getUpdateInCache());
            } else {
                writer.Write(false);

            }

            if (this.operationResult.getOperation() != null) {
                writer.Write(true);
                // A second flag tells the reader which wrapper follows: true for
                // WriteOperationWrapper, which also gets the TypeInfoMap, and false for
                // DataStructureOperationWrapper, which gets only the properties.
                if (this.operationResult.getOperation() instanceof WriteOperation) {
                    writer.Write(true);
                    WriteOperation op = this.operationResult.getOperation();
                    WriteOperationWrapper writeOperationWrapper = new WriteOperationWrapper(op, this.properties,this.typeInfoMap);
                    writer.WriteObject(writeOperationWrapper);
                } else if ((Object) this.operationResult.getOperation() instanceof DataStructureWriteOperation) {
                    writer.Write(false);
                    DataStructureWriteOperation op = (DataStructureWriteOperation) (Object) this.operationResult.getOperation();
                    DataStructureOperationWrapper writeOperationWrapper = new DataStructureOperationWrapper(op, this.properties);
                    writer.WriteObject(writeOperationWrapper);
                }

            } else {
                writer.Write(false);
            }

            if (this.operationResult.getOperationStatus() != null) {
                writer.Write(true);
                // Status, exception and error travel as strings, so the exception arrives as its
                // toString text (class name and message), not as an object.
                writer.WriteObject(this.operationResult.getOperationStatus().toString());

            } else {
                writer.Write(false);
            }

            if (this.operationResult.getException() != null) {
                writer.Write(true);
                writer.WriteObject(this.operationResult.getException().toString());

            } else {
                writer.Write(false);
            }

            // An empty error string is treated like null and only the false flag is written.
            // Example: a result with no exception and error "" writes false for both trailing
            // fields.
            if (this.operationResult.getError() != null && !this.operationResult.getError().equals("")) {
                writer.Write(true);
                writer.WriteObject(this.operationResult.getError());
            } else {
                writer.Write(false);
            }

        } else {
            // A null result produces a single false and nothing else.
            writer.Write(false);
        }
    }

}
