import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Contract for objects that read from and write to data streams.
 */
interface Persistable {
   void read(DataInputStream input);

   void write(DataOutputStream output);
}
