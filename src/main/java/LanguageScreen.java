import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LanguageScreen extends Scene {
    
    public boolean usingDefault, menuReady, finished;
    public int pendingKey, selectedIndex;
    public OptionList menu;
    
    /**
     * Rows of the language table: column 0 is the title, column 1 the list label and column 2 the
     * code matched against MainScreen.languageCode.
     */
    public static String[][] languages;

    /** Pantalla de cambiar el idioma del juego, con el idioma actual */
    public LanguageScreen() {
        usingDefault = false;
        // Buscar el idioma
        selectedIndex = indexOfLanguage(MainScreen.languageCode);
        // Leer los idiomas disponibles
        languages = loadLanguageTable();
    }

    /** Pantalla de cambiar el idioma del juego, con el idioma predeterminado */
    public LanguageScreen(String defaultLang) {
        // Cargar el idioma guardado
        if (!loadLanguage()) {
            // Si no lo encuentra, usar el idioma indicado
            // Aplicar idioma predeterminado
            usingDefault = true;
            String defaultCode = "";
            // Si se ha indicado un idioma predeterminado: aplicarlo
            if (defaultLang != null) {
                // Only the first two characters form the code, upper-cased. For example, "es-ES"
                // gives code "ES" and extra "ES" from characters 3 and 4. A value shorter than 5
                // characters clears the extra, and one shorter than 2 clears the code.
                if (defaultLang.length() >= 2) {
                    defaultCode = defaultLang.substring(0, 2).toUpperCase();
                    MainScreen.languageCode = defaultCode;
                    if (defaultLang.length() >= 5) {
                        MainScreen.languageExtra = defaultLang.substring(3, 5).toUpperCase();
                    } else {
                        MainScreen.languageExtra = "";
                    }
                } else {
                    MainScreen.languageCode = "";
                }
            }
            // Leer los idiomas disponibles
            languages = loadLanguageTable();
            int i = 0;
            boolean found = false;
            // Searches column 2 for the requested code. When nothing matches, found stays false
            // and the selection falls back to row 1.
            while (!found && i < languages.length)
                if (defaultCode.equals(languages[i][2]))
                    found = true;
                else
                    i++;
            if (i > languages.length || !found) i = 1;
            selectedIndex = i;
            // run drives the screen. If it fails, the UK string table is loaded so the game still
            // has texts.
            init();
            try {
                run();
            } catch (Exception e) {
                System.out.println("Error en DSLanguage");
                // Si sale mal, se cargan los textos del fichero UK
                StringTable.setStrings(readStringTable("UK"));
            }
        } else {
            // Desactivar temporalmente la condición de usar el idioma predeterminado
            usingDefault = false;
            // The saved language is already applied, so the screen starts finished with no list
            // and update returns at once.
            active = false;
            menuReady = false;
            finished = true;
            menu = null;
        }
    }

    public final void init() {
        if (!menuReady) {
            // Construir la lista con los idiomas disponibles
            if (MainScreen.sizeIndex == 0) {
                 // Only sizeIndex 0, 1 or 2 builds a list; any other value leaves menu unset
                 // before it is used below.
                 menu = new OptionList(MainScreen.rowBounds[3] +
                         (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] +
                         (MainScreen.rowHeight >> 1));
            } else if (MainScreen.sizeIndex == 1) {
                 menu = new OptionList(MainScreen.rowBounds[3] + 5,
                         MainScreen.rowBounds[14] - 5);
            } else if (MainScreen.sizeIndex == 2) {
                 menu = new OptionList(MainScreen.rowBounds[3] + 5,
                         MainScreen.rowBounds[14] - 5);
            }
            String[] options = new String[languages.length];
            // Los nombres de los idiomas se leen de la segunda columna de la matriz
            for (int i = 0; i < languages.length; i++)
                options[i] = languages[i][1];
            String[] fonts = new String[options.length];
            for (int i = 0; i < fonts.length; i++)
                fonts[i] = MainScreen.smallFontName;
            if (MainScreen.sizeIndex == 0) {
                menu.addSimpleGroup(10, 0, options, 0, fonts);
            } else if (MainScreen.sizeIndex == 1) {
                menu.addSimpleGroup(5, 0, options, 0, fonts);
            } else if (MainScreen.sizeIndex == 2) {
                menu.addSimpleGroup(2, 0, options, 0, fonts);
            }
            // menuReady keeps the list from being rebuilt while shown. update clears it on exit,
            // so the next init builds a fresh list.
            menuReady = true;
            finished = false;
            menu.scrollPos = 0;
            // Selección por defecto
            menu.selRow = selectedIndex;
        }
    }

    public final void update() throws Exception {
        active = true;
        while (!finished) {
            if (active) {
                // Actualizar la opción según la pulsación de teclas
                processKey();
                // Refrescar la pantalla
                refresh();
                // Pequeña pausa
                ResourceUtil.pause(30);
            }
        }
        menuReady = false;
    }

    private void processKey() {
        // Pasar la última tecla presionada al control de la lista
        if (pendingKey != 0) {
            int key = pendingKey;
            // Cleared as it is taken, so a key that onKey delivers meanwhile waits for the next pass.
            pendingKey = 0;
            // A mark means the user confirmed a row. markedCursor is reset to -1 so the next
            // showing does not exit at once.
            menu.handleKey(key);
            // La opción se ha marcado: salir
            if (menu.markedCursor != -1) {
                // Aplicar idioma
                applyLanguage(menu.selRow);
                // Guardar el cambio de idioma
                saveLanguage(MainScreen.languageCode, MainScreen.languageExtra);
                finished = true;
                active = false;
                menu.markedCursor = -1;
            }
        }
    }

    /**
     * The title comes from column 0 of the default row until the user moves, then from the row
     * under the list cursor. The top band and footer are painted after it so they cover anything
     * drawn outside the middle rows.
     */
    public final void render(Graphics g) throws Exception {
        // Pintar el fondo
        g.setColor(MainScreen.colorHighlight);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        // Pintar el idioma
        if (usingDefault) {
            // Pintar el título
            StringTable.drawText(g, MainCanvas.width / 2, MainScreen.rowBounds[2],
                    Graphics.HCENTER | Graphics.TOP, languages[selectedIndex][0]);
        } else {
            // Pintar el título
            StringTable.drawText(g, MainCanvas.width / 2, MainScreen.rowBounds[2],
                    Graphics.HCENTER | Graphics.TOP, languages[menu.cursor][0]);
        }
        g.setColor(MainScreen.colorBackground);
        // Borrar la parte superior
        g.fillRect(0, 0, MainCanvas.width, MainScreen.rowBounds[1]);
        // Dibujar el logo del juego
        g.drawImage(MainScreen.titleImage, 5, 0, Graphics.LEFT | Graphics.TOP);
        // Pintar la barra inferior
        StringTable.setFont(MainScreen.smallFontName);
        g.setColor(MainScreen.colorFooter);
        g.fillRect(0, MainScreen.rowBounds[14],
                MainCanvas.width, MainCanvas.height - MainScreen.rowBounds[14]);
        // Pintar la lista de opciones
        if (menuReady) menu.paint(g);
    }

    /** Captura de teclas */
    public final void onKey(int action) throws Exception {
        // Codes 12288 and 16384 stop showing the default title and then fall through, so they are
        // forwarded to the list like 5. Any other code is ignored.
        switch (action) {
            case 12288:
            case 16384:
                // Mostrar el idioma predeterminado hasta que el usuario mueva la selección
                usingDefault = false;
                // No break!
            case 5:
                pendingKey = action;
                break;
        }
    }

    /** Guarda el idioma en el RMS */
    private static void saveLanguage(String code, String extra) {
        // The "Language" record holds two UTF strings, code then extra, in the order loadLanguage
        // reads them. Failures are only logged.
        try {
            ByteArrayOutputStream store = new ByteArrayOutputStream();
            DataOutputStream out;
            out = new DataOutputStream(store);
            out.writeUTF(code);
            out.writeUTF(extra);
            out.flush();
            store.close();
            out.close();
            RecordStorage.saveRecord("Language", store.toByteArray());
        } catch (Exception e) {
            System.out.println("Error en saveRMSLanguage");
        }
    }

    /** Carga el idioma del RMS */
    private boolean loadLanguage() {
        boolean success = true;
        DataInputStream in = null;
        ByteArrayInputStream buffer = null;
        try {
            byte[] store;
            if ((store = RecordStorage.loadRecord("Language")) != null) {
                buffer = new ByteArrayInputStream(store);
                in = new DataInputStream(buffer);
                String languageCode = in.readUTF();
                // The extra text is read only to consume it and is not applied.
                in.readUTF();
                // A stored code missing from the table makes indexOfLanguage return
                // languages.length, so applyLanguage throws, the catch runs and this returns
                // false, which sends the constructor down the default-language path.
                applyLanguage(indexOfLanguage(languageCode));
                in.close();
                buffer.close();
                active = true;
            } else success = false;
        } catch (Exception e) {
            success = false;
            System.out.println("Error en loadRMSLanguage");
        }
        return success;
    }

    /** Aplica un idioma ya validado */
    private void applyLanguage(int idIdioma) {
        // idIdioma must be a valid row index. Only the code is taken from the table, and the extra
        // text is just kept non-null.
        MainScreen.languageCode = languages[idIdioma][2];
        if (MainScreen.languageExtra == null) MainScreen.languageExtra = "";
        // Leer la cadena de texto del idioma con el código especificado
        StringTable.setStrings(readStringTable(MainScreen.languageCode));
    }

    /** Busca el índice de un idioma por su código */
    private int indexOfLanguage(String languageCode) {
        boolean found = false;
        int i = 0;
        // Leer los idiomas disponibles si todavía no se ha hecho
        if (languages == null) languages = loadLanguageTable();
        while (!found && i < languages.length)
            if (languageCode.equals(languages[i][2]))
                found = true;
            else
                i++;
        // El idioma preestablecido no está disponible
        if (i > languages.length) i = 1;
        return i;
    }

    /** Carga la tabla de idiomas */
    private String[][] loadLanguageTable() {
        String[][] stb;
        // Leer la tabla de idiomas disponibles
        stb = readStringTable("languages");
        return stb;
    }

    /** Lee los datos de la cadena de texto */
    public final String[][] readStringTable(String file) {
        String[][] stb = null;
        DataInputStream in = null;
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream(file + ".stg");
            in = new DataInputStream(is);
        } catch (Exception e) { System.out.println("Error al crear DataInputStream del fichero"); }
        Vector col;
        int i, k;
        short j, len = 0;
        int unused;
        try {
            unused = in.readInt();   // Cabecera (4 bytes, se ignora)
            unused = in.readByte();   // Cabecera (1 byte, se ignora)
            byte nlin = in.readByte();// Número de líneas (n)
            Vector lineas = new Vector(nlin);
            for (i = 0; i < nlin; i++) { // Seguir leyendo los datos de la tabla actual
                if ((j = in.readShort()) > len) len = j; // Número de columnas (2 bytes)
                col = new Vector(j);
                lineas.addElement(col);
                for (k = 0; k < j; k++) {
                    col.addElement(in.readUTF()); // Leer los datos de la columna actual
                }
            }
            // The matrix is as wide as the longest row, so shorter rows keep null in their
            // trailing cells.
            stb = new String[nlin][len];
            for (i = 0; i < nlin; i++) {
                col = (Vector) lineas.elementAt(i);
                for (k = 0; k < col.size(); k++)
                    stb[i][k] = (String) col.elementAt(k);
                col.removeAllElements();
            }
            lineas.removeAllElements();
            System.gc();
        } catch (Exception e) { System.out.println("Error al leer de fichero .stg");}
        try { in.close(); } catch (Exception e) { }
        return (stb);
    }

}
