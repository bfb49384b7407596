/*
 * Stand-in for the appliance's API host: takes an operation and its fields from the command line,
 * builds the spec, calls the operation and prints its result or error.
 *
 *   csr key=value...            TlsCsrCreator.generateCSR (fields of TlsCsrTypes.Spec)
 *   replace-vmca key=value...   TlsCreator.replaceMachineSSLwithVMCAcert (fields of TlsTypes.ReplaceSpec)
 *   set cert=FILE [key=FILE] [root=FILE]   TlsReplace.replaceMachineCert (files in PEM)
 */
package standin;

import com.vmware.certificatemanagement.impl.tls.TlsCreator;
import com.vmware.certificatemanagement.impl.tls.TlsCsrCreator;
import com.vmware.certificatemanagement.impl.tls.TlsReplace;
import com.vmware.vcenter.certificate_management.vcenter.TlsCsrTypes;
import com.vmware.vcenter.certificate_management.vcenter.TlsTypes;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class TlsExample {
    private static final Map<String, String> SET_FIELDS = Map.of("cert", "cert", "key", "key", "root", "rootCert");

    public static void main(String[] args) throws Exception {
        String operation = args.length == 0 ? "" : args[0];
        Object spec;
        switch (operation) {
            case "csr": spec = new TlsCsrTypes.Spec(); break;
            case "replace-vmca": spec = new TlsTypes.ReplaceSpec(); break;
            case "set": spec = new TlsTypes.Spec(); break;
            default:
                System.err.println("usage: csr key=value... | replace-vmca key=value... | set cert=FILE [key=FILE] [root=FILE]");
                System.exit(2);
                return;
        }
        for (int i = 1; i < args.length; i++) {
            String[] field = args[i].split("=", 2);
            String name = field[0];
            String value = field[1];
            if (spec instanceof TlsTypes.Spec) {
                name = SET_FIELDS.getOrDefault(name, name);
                value = Files.readString(Path.of(value));
            }
            set(spec, name, value);
        }
        try {
            if (spec instanceof TlsCsrTypes.Spec) {
                System.out.println(new TlsCsrCreator().generateCSR((TlsCsrTypes.Spec) spec).getCsr());
            } else if (spec instanceof TlsTypes.ReplaceSpec) {
                new TlsCreator().replaceMachineSSLwithVMCAcert((TlsTypes.ReplaceSpec) spec);
                System.out.println("The Machine SSL certificate was replaced with a VMCA signed certificate.");
            } else {
                new TlsReplace().replaceMachineCert((TlsTypes.Spec) spec);
                System.out.println("The Machine SSL certificate was replaced.");
            }
        } catch (Exception e) {
            System.out.println("Error: " + e);
            System.exit(1);
        }
    }

    /** Calls the spec's setter for the field, converting the text to the setter's type. */
    private static void set(Object spec, String name, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : spec.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                method.invoke(spec, type == Long.class ? Long.valueOf(value)
                        : type == List.class ? List.of(value.split(","))
                        : type == char[].class ? value.toCharArray() : value);
                return;
            }
        }
        throw new IllegalArgumentException("Unknown field " + name);
    }
}
