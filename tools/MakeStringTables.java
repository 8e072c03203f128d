/*
 * Build tool: writes each src/main/strings/NAME.txt as NAME.stg, the string table format that
 * LanguageScreen.readStringTable reads (int and byte header, byte row count, then per row a
 * short column count and that many UTF strings). A text line is "row,col=text"; lines that are
 * blank or start with '#' are skipped. Cells a row does not name are written empty.
 * Run: java tools/MakeStringTables.java <text folder> <output folder>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class MakeStringTables {
    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        try (DirectoryStream<Path> texts = Files.newDirectoryStream(in, "*.txt")) {
            for (Path text : texts) {
                String name = text.getFileName().toString().replaceFirst("\\.txt$", ".stg");
                Files.write(out.resolve(name), table(text));
            }
        }
    }

    static byte[] table(Path text) throws IOException {
        TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        int number = 0;
        for (String line : Files.readAllLines(text, StandardCharsets.UTF_8)) {
            number++;
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int comma = line.indexOf(','), equals = line.indexOf('=');
            if (comma < 0 || equals < comma) throw new IOException(text + ":" + number + ": not row,col=text");
            int row = Integer.parseInt(line.substring(0, comma).trim());
            int col = Integer.parseInt(line.substring(comma + 1, equals).trim());
            if (rows.computeIfAbsent(row, r -> new TreeMap<>()).put(col, line.substring(equals + 1)) != null)
                throw new IOException(text + ":" + number + ": cell " + row + "," + col + " given twice");
        }
        int count = rows.isEmpty() ? 0 : rows.lastKey() + 1;
        if (count > 127) throw new IOException(text + ": more than 127 rows");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(0);
        data.writeByte(0);
        data.writeByte(count);
        for (int row = 0; row < count; row++) {
            TreeMap<Integer, String> cells = rows.getOrDefault(row, new TreeMap<>());
            int cols = cells.isEmpty() ? 0 : cells.lastKey() + 1;
            data.writeShort(cols);
            for (int col = 0; col < cols; col++) data.writeUTF(cells.getOrDefault(col, ""));
        }
        return bytes.toByteArray();
    }
}
