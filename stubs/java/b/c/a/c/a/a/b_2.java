package b.c.a.c.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the expansion zip reader, on java.util.zip.
 */
public final class b_2 {

    /**
     * An entry: b its name, g its CRC (-1 when unknown), h its compressed and i its uncompressed
     * size.
     */
    public final class a_2 {
        public final String b;
        public final long g;
        public final long h;
        public final long i;

        a_2(ZipEntry entry) {
            b = entry.getName();
            g = entry.getCrc();
            h = entry.getCompressedSize();
            i = entry.getSize();
        }

        /** The zip file's name. */
        public String d() {
            return zip.getName();
        }
    }

    private final ZipFile zip;

    public b_2(String path) throws IOException {
        zip = new ZipFile(path);
    }

    /** The entries. */
    public a_2[] b() {
        List<a_2> entries = new ArrayList<>();
        for (ZipEntry entry : Collections.list(zip.entries()))
            entries.add(new a_2(entry));
        return entries.toArray(new a_2[0]);
    }

    /** The stream of the named entry. */
    public InputStream d(String name) throws IOException {
        return zip.getInputStream(zip.getEntry(name));
    }
}
