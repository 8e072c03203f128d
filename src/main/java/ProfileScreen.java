/*
 * Runs a profile screen for a MIDP device. When no user is stored it shows a sign-in and
 * registration form. Otherwise it shows the signed-in user's own profile with edit options, and
 * openProfile shows another user's profile fetched from the server. update loops over handleInput
 * and refresh: onKey queues a key, handleInput passes it to the OptionList form, sets the footer
 * and acts on the marked row according to screenState, and render paints the form. Profile data
 * comes from server replies or the "Profile" record through readProfile, and saveProfile writes it
 * back in the same order. The static photoBytes carries photo bytes from loadImage to savePhoto,
 * and init or openProfile must build the form before update runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The active flag set in update and around nested screens is not declared in this class, so it is
 * inherited.
 */
public final class ProfileScreen extends Scene{
    
    /**
     * Rebuilt by init and by every show method. handleInput, render and the footer logic all read
     * its cursor, markedCursor and totalRows, so it must exist before update first runs.
     */
    private OptionList form;
    
    /**
     * Set when the screen should close: after a new user's sign-in or registration attempt, after
     * the back row or a removal on a contact profile, or when a contact profile fails to load.
     * update's loop stops once it is true.
     */
    public boolean finished;
    /**
     * True only after openProfile has read a contact profile. While it is true, exit and back
     * requests no longer end update's loop, so only finished or MainScreen.finished can end it.
     */
    public boolean loaded;
    /**
     * Forces the login form in init even when a user is stored. It also makes a sign-in or
     * registration attempt with both fields filled end the screen instead of rebuilding it.
     */
    public boolean isNewUser;
    /**
     * Selects the active form: 0 login, 1 own profile, 2 contact profile, 4 inline direct message,
     * 5 edit form, 6 occupation list, 7 gender list. handleInput and render both switch on it.
     */
    public int screenState;
    
    /**
     * Key received by onKey and consumed by the next handleInput, which resets it to 0. A value of
     * 0 means no key is pending, and the footer update is then skipped.
     */
    public int lastKeyCode;
    /**
     * Set by onKey only while the form reports navigating. After the loop, update turns it into
     * MainScreen.goBack.
     */
    public boolean exitRequested;
    /**
     * Set by onKey only while the form reports navigating. After the loop, update turns it into
     * MainScreen.goForward.
     */
    public boolean backRequested;
    
    /**
     * Shown in the icon row of both profile views. It comes from the "Photo" record, from
     * loadImage, or from MainScreen.unavailableImage when decoding fails.
     */
    public Image photo;
    /**
     * Static, so the value read by the last readProfile is shared by every instance. saveProfile
     * stores it, updateProfile sends it back, and loadImage fetches by it.
     */
    public static int photoId;    
    /**
     * Static buffer shared by the static loadImage and savePhoto. loadImage clears it and then
     * sets it to the fetched bytes, and savePhoto stores whatever it holds, so a photo must be
     * loaded just before savePhoto runs.
     */
    private static byte[] photoBytes;
    
    private String userName;
    private String userPassword;
    
    private String firstName;
    private String lastName;
    private String phone;
    private String gender;
    private String nickname;
    private String city;
    private String country;
    private String occupation;
    /**
     * Set from menuItems row 1 when an occupation is picked, and sent in the update request. It is
     * neither written to nor read from the stored profile record.
     */
    private String zipCode;
    private String birthDay;
    private String birthMonth;
    private String birthYear;
    private String email;
    private String website;
    
    /**
     * Month lengths indexed 0 to 11, with February at 29. The edit-form check tests day 29 of
     * February against the leap-year rule separately.
     */
    private int[] daysInMonth;
    /**
     * Row 0 holds the 21 occupation labels shown by showOccupations, and row 1 holds the value
     * paired with each label at the same index.
     */
    private String[][] menuItems;
    /**
     * Row 0 holds display labels and row 1 the stored codes at the same column. readProfile and
     * saveProfile translate between the two rows, so this table must be built before either of
     * them runs.
     */
    private String[][] genderOptions;
    private int weight;
    /**
     * 0 or 1 picks a column of genderOptions. -1 means the stored gender matched neither code, and
     * updateProfile then sends an empty code.
     */
    private int genderIndex;
    /**
     * Shown only when above zero. It is read from and written to the profile record, and the edit
     * form never changes it.
     */
    private int age;
    private int level;
    private int score;
    
    /**
     * Edit-form input parked while the gender or occupation list is open. showEditForm restores
     * all eight from these fields and then clears them.
     */
    private String typedFirstName;
    private String typedLastName;
    private String typedNickname;
    private String typedGender;
    private String typedBirthDay;    
    private String typedBirthMonth;
    private String typedBirthYear;
    private String typedOccupation;
    
    /**
     * Holds the id from the latest server reply or stored session. The sign-in, registration and
     * contact replies first store their status int here, so a negative value is an error code, not
     * an id.
     */
    private int userId;
    /**
     * Id of the displayed contact. It is sent with the services, message and removal requests.
     */
    private int contactId;

    /**
     * Chooses the three-action layout in showProfileMenu. It also enables the removal row and the
     * modal message screen in handleInput.
     */
    private boolean isContact;
    
    /**
     * Every string field starts empty rather than null, so the equals checks in init, showEditForm
     * and saveProfile can run before any profile is read.
     */
    public ProfileScreen(){
        userName = "";
        userPassword = "";
        
        firstName = "";
        lastName = "";
        phone = "";
        gender = "";
        nickname = "";
        city = "";
        country = "";
        occupation = "";
        zipCode = "";
        birthDay = "";
        birthMonth = "";
        birthYear = "";
        email = "";
        website = "";
                
        level = 0;
        score = 0;                
        daysInMonth = new int[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        
        typedFirstName = "";
        typedLastName = "";
        typedNickname = "";
        typedGender = "";
        typedBirthDay = "";
        typedBirthMonth = "";
        typedBirthYear = "";
        typedOccupation = "";                
    }

    /**
     * Builds the lookup tables, then either the login form (state 0) or the signed-in user's
     * profile (state 1) from the stored record and photo, and finally sets the header. It is
     * called again after a sign-in, a registration by a user who is not new, a failed reload and
     * leaving the edit form, each time to rebuild the screen.
     */
    public final void init()throws Exception{
        int index;  // indice para las iteraciones
        // Table 29 supplies 21 occupation labels. Table 30 supplies paired values for the first
        // 20, and index 20 gets an empty string, so picking the last occupation sets zipCode to
        // "".
        menuItems = new String[2][21];
        for(index = 0; index < menuItems[0].length; index++){
           menuItems[0][index] = StringTable.get(29, index);
           if( index < menuItems[0].length - 1 )
             menuItems[1][index] = StringTable.get(30, index);
           else
             menuItems[1][index] = "";
        }

        // Built before loadSavedProfile below, because readProfile maps the stored gender code
        // through this table.
        genderOptions = new String[2][2];
        genderOptions[0][0] = StringTable.get(13, 20);
        genderOptions[0][1] = StringTable.get(13, 21);
        genderOptions[1][0] = "V";
        genderOptions[1][1] = "H";

        // A MainScreen.userId of 0 means no signed-in user. reloadData and its failure paths reset
        // it to 0, so the next init lands in this branch.
        if( MainScreen.userId == 0 || isNewUser){
            screenState  = 0;
            // Crea formulario de Inicio de sesion del usuario
            form = new OptionList( MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
            String[] labels = new String[] { StringTable.get(11, 0), StringTable.get(11, 1) };
            String[] values = new String[labels.length];
            for(index = 0; index < values.length; index++)
                values[index] = "";
            String[] fonts = new String[values.length];
            for(index = 0; index < fonts.length; index++) 
                fonts[index] = MainScreen.smallFontName;
            // The two entries become rows 0 and 1 of text group 0. handleInput reads them back
            // with form.getText(0, 0) for the name and form.getText(0, 1) for the password.
            int[] textModes = new int[]{OptionList.MODE_FIXED, OptionList.TYPE_PASSWORD};
            int[] sizes = new int[]{15, 20};
            if( MainScreen.sizeIndex == 0 ) 
                form.addTextGroup(10, 0, labels, values, 5, 6, fonts, textModes, sizes);
            else if( MainScreen.sizeIndex == 1 ) 
                form.addTextGroup(5, 0, labels, values, 2, 6, fonts, textModes, sizes);
            else if( MainScreen.sizeIndex == 2 ) 
                form.addTextGroup(5, 0, labels, values, 2, 6, fonts, textModes, sizes);
            // These two wrapped labels follow the fields as rows 2 and 3. handleInput treats a
            // mark on row 2 as sign-in and on row 3 as account creation, and the footer for rows 2
            // and up comes from table 21 starting at entry 91.
            labels = new String[]{ StringTable.get(12, 0), StringTable.get(12, 1) };
            fonts = new String[labels.length];            
            for(index = 0; index < fonts.length; index++)
              fonts[index] = MainScreen.smallFontName;
            if( MainScreen.sizeIndex == 0 ) 
                form.addWrappedGroup(30, labels, 10, fonts);
            else if( MainScreen.sizeIndex == 1 )
                form.addWrappedGroup(10, labels, 10, fonts);
            else if( MainScreen.sizeIndex == 2 )
                form.addWrappedGroup(10, labels, 10, fonts);
            // The fields are cleared so that a previous session's credentials are not used when
            // the form is submitted.
            userName = "";
            userPassword = "";
            MainScreen.setFooterText(StringTable.get(21, 169)); // Footer para la pantalla de login
        }else{
          // Cleared so that exit and back requests can end update's loop again on the own-profile
          // view.
          loaded = false;
          // If the record is absent or unreadable, every field not yet read keeps its earlier
          // value. The session values are then copied from MainScreen in either case.
          loadSavedProfile(); // Carga el perfil del usuario desde almacenamiento persistente
          loadPhoto();
          userName = MainScreen.userName;
          userPassword = MainScreen.userPassword;
          userId = MainScreen.userId;
          screenState = 1;
          // Size classes other than 0 and 1 get a list area that starts 4 pixels below row 3 and
          // ends 2 pixels above row 14.
          if( MainScreen.sizeIndex != 0 && MainScreen.sizeIndex != 1 )
            form = new OptionList(MainScreen.rowBounds[3] + 4, MainScreen.rowBounds[14] - 2);
          else
            form = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));

          // Mostrar el nombre y el apodo del usuario
          String[] labels;
          // A nickname that is empty or a single space counts as absent. updateProfile sends " "
          // for a blank nickname, so a blank one shows only the user name.
          if( !nickname.equals("") && !nickname.equals(" ") )
            labels = new String[] { userName + " " + StringTable.get(13, 0) + " " + nickname };
          else
            labels = new String[] { userName };
          String[] fonts = new String[] { MainScreen.smallFontName };
          if( MainScreen.sizeIndex == 0 )
            form.addSimpleGroup(10, 5, labels, 5, fonts);
          else if( MainScreen.sizeIndex == 1 )
            form.addSimpleGroup(5, 5, labels, 5, fonts);
          else if( MainScreen.sizeIndex == 2 )
            form.addSimpleGroup(5, 5, labels, 5, fonts);

          // The photo goes in its own icon row, directly after the name row.
          Image[] images = new Image[] { photo };
          fonts = new String[images.length];
          for(index = 0; index < fonts.length; index++)
            fonts[index] = MainScreen.smallFontName;
          form.addIconGroup(0, 5, images, 5, fonts); // imagen del perfil del usuario

          // Datos personales del usuario
          StringBuffer sb = new StringBuffer();
          if( !firstName.equals("") ){
            sb.append(StringTable.fitText(StringTable.get(13, 2), MainCanvas.width - MainScreen.downImage.getWidth() - 5));
            sb.append(firstName);
            sb.append("~");
          }
          if( !lastName.equals("") ){
            sb.append(StringTable.fitText(StringTable.get(13, 3), MainCanvas.width - MainScreen.downImage.getWidth() - 5));
            sb.append(lastName);
            sb.append("~");
          }
          if( age > 0 ){
            sb.append( StringTable.get(13, 4) );
            sb.append( age );
            sb.append("~");
          }
          if( !gender.equals("") ){
            sb.append( StringTable.get(13, 5) );
            sb.append( gender );
            sb.append("~");
          }

          // Agrega los valores al formulario dependiendo del tipo de pantalla (pequeno | mediano | grande)
          String[] values;
          // Size class 2 keeps personal and social data as two separate values, the second under a
          // " " label. Smaller classes merge both into one value under a single label. An empty
          // part is replaced by entry 12 of table 13.
          if( MainScreen.sizeIndex == 2 ){
            labels = new String[] { StringTable.get(13, 1), " " };
            values = new String[2];
            if( sb.length() == 0 )
              sb.append(StringTable.get(13, 12));
            values[0] = sb.toString();
            // sb is emptied here so the social part below starts fresh. In the other branch it is
            // not emptied, so social text is appended after personal text.
            if( sb.length() > 0 )
              sb.delete(0, sb.length());
          }else{
            values = new String[1];
            labels = new String[] { StringTable.get(13, 1) };
          }

          // Datos sociales del usuario
          if( !city.equals("") ){
            sb.append(StringTable.fitText(StringTable.get(13, 6), MainCanvas.width - MainScreen.downImage.getWidth() - 5));
            sb.append(city);
            sb.append("~");
          }
          if( !country.equals("") ){
            sb.append(StringTable.fitText(StringTable.get(13, 7), MainCanvas.width - MainScreen.downImage.getWidth() - 5));
            sb.append(country);
            sb.append("~");
          }
          if( !occupation.equals("") ){
            sb.append(StringTable.fitText(StringTable.get(13, 8), MainCanvas.width - MainScreen.downImage.getWidth() - 5));
            sb.append(occupation);
            sb.append("~");
          }

          // On size class 2 the social text fills values[1]. Otherwise values is replaced by a
          // one-entry array holding personal and social text together, because values[0] was never
          // filled.
          if( MainScreen.sizeIndex == 2 ){
            if( sb.length() == 0 )
              sb.append(StringTable.get(13, 12));
            values[1] = sb.toString();
            if( sb.length() > 0 )
              sb.delete(0, sb.length());
          }else{
            if( sb.length() == 0 )
              sb.append(StringTable.get(13, 12));
            values = new String[]{ sb.toString() };
          }

          // Every display row is MODE_FIXED with size 0, the same as the read-only rows in
          // showProfileMenu.
          int[] modes = new int[values.length];
          int[] sizes = new int[values.length];
          fonts = new String[values.length];
          for(index = 0; index < values.length; index++){
            fonts[index] = MainScreen.smallFontName;
            modes[index] = OptionList.MODE_FIXED;
            sizes[index] = 0;
          }
          if( MainScreen.sizeIndex == 0 )
            form.addTextGroup(10, 0, labels, values, 5, 6, fonts, modes, sizes);
          else if( MainScreen.sizeIndex == 1 )
            form.addTextGroup(5, 0, labels, values, 5, 6, fonts, modes, sizes);
          else if( MainScreen.sizeIndex == 2 )
            form.addTextGroup(2, 0, labels, values, 5, 6, fonts, modes, sizes);

          // The last three wrapped rows must stay in this order. handleInput maps totalRows-3 to
          // the edit form, totalRows-2 to reloading from the server and totalRows-1 to the content
          // browser.
          labels = new String[]{ StringTable.get(13, 10) };
          fonts = new String[]{ MainScreen.smallFontName };
          if( MainScreen.sizeIndex != 0 && MainScreen.sizeIndex != 1 )
            form.addWrappedGroup(4, labels, 5, fonts);
          else
            form.addWrappedGroup(10, labels, 5, fonts);

          labels = new String[]{ StringTable.get(6, 8) };
          fonts = new String[]{ MainScreen.smallFontName };
          if( MainScreen.sizeIndex != 0 && MainScreen.sizeIndex != 1 )
            form.addWrappedGroup(4, labels, 5, fonts);
          else
            form.addWrappedGroup(10, labels, 5, fonts);

          labels = new String[]{ StringTable.get(13, 17) };
          fonts = new String[]{ MainScreen.smallFontName };
          if( MainScreen.sizeIndex != 0 && MainScreen.sizeIndex != 1 )
            form.addWrappedGroup(4, labels, 5, fonts);
          else
            form.addWrappedGroup(10, labels, 5, fonts);

          MainScreen.setFooterText(StringTable.get(21, 84));
        }
        // The header is set in both branches, after the footer.
        MainScreen.setHeaderText( StringTable.get( 0, 1));
    }

    /**
     * Shows another user's profile. It fetches the profile with request "34" and the contact id,
     * reads the reply in the same layout as the stored record, loads the photo and switches to
     * state 2. The menu and gender tables are rebuilt here so this method works without init,
     * since readProfile needs genderOptions.
     */
    public final void openProfile(int contactId, String userName, boolean isContact){
      menuItems = new String[2][21];
      int index; // indice para las iteraciones
      for(index = 0; index < menuItems[0].length; index++){
         menuItems[0][index] = StringTable.get(29, index);
         if( index < menuItems[0].length - 1 )
           menuItems[1][index] = StringTable.get(30, index);
         else
           menuItems[1][index] = "";
      }

      genderOptions = new String[2][2];
      genderOptions[0][0] = StringTable.get(13, 20);
      genderOptions[0][1] = StringTable.get(13, 21);
      genderOptions[1][0] = "V";
      genderOptions[1][1] = "H";
      
      this.isContact = isContact;
      this.contactId = contactId;
      try{
          // Obtiene del servidor el perfil del contacto
          byte[] response = MainScreen.fetchServerData("Usuarios", new String[]{ "34", contactId + "" });
          // Reset so that a close flag left from an earlier view does not end the new one at once.
          finished = false;
          ByteArrayInputStream bin = new ByteArrayInputStream(response);
          DataInputStream din = new DataInputStream(bin);

          // The leading int doubles as a status. 0 and -1 each have their own message, any other
          // negative value indexes table 14 by its absolute value (for example -7 shows entry 7),
          // and only a positive id goes on to the profile data.
          userId = din.readInt(); // El id del usuario dueño del perfil a mostrar
          this.userName = userName; // Guarda el nombre de usuario del perfil a mostrar
          if( userId == 0 ){
            MainScreen.showMessage(StringTable.get(26, 22));
            finished = true;
            return;
          }else if( userId == -1 ){
            MainScreen.showMessage(StringTable.get(26, 23));
            finished = true;
            return;
          }
          else if( userId < 0 ){
            MainScreen.showMessage(StringTable.get(14, Math.abs(userId)));
            finished = true;
            return;
          }

          // From here on, exit and back keys no longer end update's loop. Only finished, set by
          // the back row or a removal, or MainScreen.finished can end it.
          loaded = true;
          readProfile(din);
          
          // The font must be set first so fontHeight measures the small font used by the form.
          StringTable.setFont(MainScreen.smallFontName);
          // The photo is requested at the screen width minus 20, and at the height between rows 5
          // and 13 less two font heights. Image type "4" selects unavailableImage as the fallback.
          photo = loadImage(photoId, MainCanvas.width - 20, MainScreen.rowBounds[13] - MainScreen.rowBounds[5] - (StringTable.fontHeight() << 1), "5", "4");
          bin.close();
          din.close();
          screenState = 2;
          showProfileMenu();          
      }catch(Exception e){
          System.out.println("128ERROR AL LOGGEAR EL USUARIO AMIGO "+e.toString());
          if( !MainScreen.serverError )
             MainScreen.showMessage( StringTable.get(14, 10) );
          finished = true;
      }

    }  

    /**
     * Builds the contact profile list: row 0 the name, row 1 the photo, row 2 back, then the
     * action rows, then one or two text rows of profile data. These rows must match the state-2
     * cases in handleInput, where 2 is back, 3 services, 4 message and 5 removal.
     */
    private void showProfileMenu(){
               
        int index;
        form = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
        // Mostrar el apodo del usuario
        try{
          // A nickname of only a space counts as none, the same rule init uses. Both branches add
          // a single row, so the row numbers below stay fixed.
          if( !nickname.equals("") && !nickname.equals(" ") )
          {
            String[] labels = new String[] { userName + " " + StringTable.get(13, 0) + " " + nickname };
            String[] fonts = new String[labels.length];
            for(index = 0; index < fonts.length; index++)
                fonts[index] = MainScreen.smallFontName;
            int[] align = new int[]{ 37 };
            form.addValueGroup(10, 5, labels, align, 5, fonts);
          }else{
            String[] labels = new String[] { userName };
            String[] fonts = new String[labels.length];
            for(index = 0; index < fonts.length; index++)
                fonts[index] = MainScreen.smallFontName;
            int[] align = new int[]{ 37 };
            form.addValueGroup(10, 5, labels, align, 5, fonts);
          }
        }catch(Exception e){ }

        Image[] images = new Image[] { photo };
        String[] imageFonts = new String[images.length];
        for(index = 0; index < imageFonts.length; index++)
          imageFonts[index] = MainScreen.smallFontName;
        form.addIconGroup(0, 5, images, 5, imageFonts ); // imagen del perfil del usuario

        // Row 2. handleInput treats a mark here as closing the contact view.
        String[] labels = new String[] { StringTable.get(6, 0) };        
        String[] fonts = new String[labels.length];
        int[] align = new int[]{ 28 };
        for(index = 0; index < fonts.length; index++)
            fonts[index] = MainScreen.smallFontName;
        form.addValueGroup(10, 0, labels, align,  5, fonts);

        // With isContact there are three actions (rows 3 to 5); otherwise two (rows 3 and 4).
        if( isContact )
          labels = new String[] { StringTable.get(16, 0), StringTable.get(16, 2), StringTable.get(16, 3) };
        else
          labels = new String[] { StringTable.get(16, 0), StringTable.get(16, 1) };
            
        fonts = new String[labels.length];
        for(index = 0; index < fonts.length; index++)
            fonts[index] = MainScreen.smallFontName;        
        form.addSimpleGroup(10, 10, labels, 5, fonts );
        
        // Datos personales del usuario
               
        labels = new String[] { StringTable.get(13, 1) };
        // Unlike in init, the labels here are not fitted to the screen width. The order and the
        // "~" separators are the same.
        StringBuffer sb = new StringBuffer();
        if( !firstName.equals("") ){
          sb.append(StringTable.get(13, 2));
          sb.append(firstName);
          sb.append("~");
        }
        if( !lastName.equals("") ){
          sb.append(StringTable.get(13, 3));
          sb.append(lastName);
          sb.append("~");
        }
        if( age > 0 ){
          sb.append( StringTable.get(13, 4) );
          sb.append( age );
          sb.append("~");
        }
        if( !gender.equals("") ){
          sb.append( StringTable.get(13, 5) );
          sb.append( gender );
          sb.append("~");
        }

        // Agrega los valores al formulario dependiendo del tipo de pantalla (pequeno | mediano | grande)
        String[] values;
        // Size class 2 splits personal and social data into two values and empties sb between
        // them. Other classes merge them into one, with entry 12 of table 13 for an empty part.
        if( MainScreen.sizeIndex == 2 ){
          labels = new String[] { StringTable.get(13, 1), " " };
          values = new String[2];
          
          if( sb.length() == 0 )
            sb.append(StringTable.get(13, 12));

          values[0] = sb.toString();
          if( sb.length() > 0 )
            sb.delete(0, sb.length());
        }else{
          labels = new String[] { StringTable.get(13, 1) };
          values = new String[1];
        }

        // Datos sociales del usuario
      
        if( !city.equals("") ){
          sb.append(StringTable.get(13, 6));
          sb.append(city);
          sb.append("~");
        }

        if( !country.equals("") ){
          sb.append(StringTable.get(13, 7));
          sb.append(country);
          sb.append("~");
        }

        if( !occupation.equals("") ){
            sb.append(StringTable.get(13, 8));
            sb.append(occupation);
            sb.append("~");
        }

        // Agrega los valores al formulario dependiendo del tipo de pantalla (pequeno | mediano | grande)
        if( MainScreen.sizeIndex == 2 ){
          if( sb.length() == 0 )
             sb.append(StringTable.get(13, 12));
          values[1] = sb.toString();
          if( sb.length() > 0 )
            sb.delete(0, sb.length());
        }else{
          if( sb.length() == 0 )
             sb.append(StringTable.get(13, 12));
          values = new String[]{ sb.toString() };
        }

        // textModes is passed in the size slot of addTextGroup with every entry 0, and mode holds
        // MODE_FIXED, so the data rows cannot be edited.
        int[] textModes = new int[values.length];
        int[] mode = new int[values.length];
        fonts = new String[values.length];
        for(index = 0; index < values.length; index++){
          mode[index] = OptionList.MODE_FIXED;
          fonts[index] = MainScreen.smallFontName;
          textModes[index] = 0;
        }
        
        if( sb.length() == 0 )
           sb.append(StringTable.get(13, 12));

        if( MainScreen.sizeIndex == 0 ) {
            form.addTextGroup(10, 0, labels, values, 5, 6, fonts, mode, textModes);
        } else if( MainScreen.sizeIndex == 1 )  {
            form.addTextGroup(5, 0, labels, values, 5, 6, fonts, mode, textModes);
        } else if( MainScreen.sizeIndex == 2 )  {
            form.addTextGroup(2, 0, labels, values, 5, 6, fonts, mode, textModes);
        }
       
        MainScreen.setFooterText(StringTable.get(21, 84));
    }
    
    /**
     * Builds the edit form as state 5: row 0 back, then eight text fields in group 1, then a final
     * wrapped row that submits. Field positions 0 to 7 are first name, last name, nickname,
     * gender, day, month, year and occupation, and handleInput and updateProfile read them by
     * these positions.
     */
    private void showEditForm(){

        int index; // indice para las iteraciones
        form = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
        String[] labels = new String[] { StringTable.get(6, 0) };
        String[] fonts = new String[labels.length];
        int[] align = new int[]{ 28 };        
        for(index = 0; index < fonts.length; index++)
          fonts[index] = MainScreen.smallFontName;
        form.addValueGroup(10, 0, labels, align, 5, fonts );

        labels = new String[] { StringTable.get(13, 2), StringTable.get(13, 3),
                                StringTable.get(13, 9),
                                StringTable.get(13, 5),
                                StringTable.get(13, 14),
                                StringTable.get(13, 15),
                                StringTable.get(13, 16),
                                StringTable.get(13, 8) };

        String[] values;
        // The typed* fields are set only just before a trip to the gender or occupation list.
        // When all are empty, the form starts from the profile; otherwise the typed values are
        // restored.
        if( typedFirstName.equals("") && typedLastName.equals("") && typedNickname.equals("") &&
            typedGender.equals("") && typedBirthDay.equals("") && typedBirthMonth.equals("") &&
            typedBirthYear.equals("") && typedOccupation.equals("") ){

          values = new String[] { firstName, lastName, nickname, gender, birthDay, birthMonth, birthYear, occupation };
        }
        else{
          // The gender field shows the label chosen by genderIndex, not typedGender. For example,
          // index 1 shows genderOptions[0][1], and index -1 shows an empty field.
          String value = (genderIndex == 0 || genderIndex ==1)? genderOptions[0][genderIndex]:"";
          values = new String[] { typedFirstName, typedLastName, typedNickname, value, typedBirthDay, typedBirthMonth, typedBirthYear, typedOccupation };
        }

        fonts = new String[values.length];
        for(index = 0; index < fonts.length; index++)
          fonts[index] = MainScreen.smallFontName;
        // Fields 4 to 6 use MODE_DIGIT with sizes 2, 2 and 4, which match the dd, mm and aaaa
        // parts that readProfile cuts from the stored date.
        int[] textModes = new int[] { OptionList.MODE_CYCLE, OptionList.MODE_CYCLE, OptionList.MODE_CYCLE, OptionList.MODE_CYCLE,
                                      OptionList.MODE_DIGIT, OptionList.MODE_DIGIT, OptionList.MODE_DIGIT, OptionList.MODE_CYCLE };
        int[] sizes = new int[] { 20, 50, 20, 0, 2, 2, 4, 0 };
        form.addTextGroup(10, 0, labels, values, 5, 6, fonts, textModes, sizes);
        labels = new String[]{ StringTable.get(6, 8) };
        fonts = new String[labels.length];            
        for(index = 0; index < fonts.length; index++)
          fonts[index] = MainScreen.smallFontName;
        if( MainScreen.sizeIndex != 0 && MainScreen.sizeIndex != 1 ) {
            form.addWrappedGroup(4, labels, 5, fonts);
        } else {
            form.addWrappedGroup(10, labels, 5, fonts);
        }
        // The typed* values are cleared once the form is built, so they only carry input across
        // one list selection.
        typedFirstName = "";
        typedLastName = "";
        typedNickname = "";
        typedGender = "";
        typedBirthDay = "";
        typedBirthMonth = "";
        typedBirthYear = "";
        typedOccupation = "";
        // The state is set only after the form exists, so the next handleInput reads this form
        // with the state-5 rules.
        screenState = 5;
        
        // Adds a footer path entry. The back row removes it again with trimFooterPath before
        // calling init.
        MainScreen.appendFooterPath(StringTable.get(13, 10));
        MainScreen.setFooterText(StringTable.get(21, 36));
    }

    /**
     * Lists the 21 labels of menuItems row 0 as state 6. handleInput uses the marked index
     * directly in both rows of menuItems.
     */
    private void showOccupations(){
        form = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
        String[] labels = menuItems[0];
        int[] align = new int[labels.length];
        String[] fonts = new String[labels.length];
        for(int i = 0; i < align.length; i++){
          align[i] = 37;
          fonts[i] = MainScreen.smallFontName;
        }
        form.addValueGroup(5, 0, labels, align, 5 , fonts );
        screenState = 6;
    }

    /**
     * Lists the two display labels as state 7. The marked index becomes genderIndex, so the row
     * order must follow the genderOptions columns.
     */
    private void showGenderList(){
        form = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
        String[] labels = genderOptions[0];
        int[] align = new int[labels.length];
        String[] fonts = new String[labels.length];
        for(int i = 0; i < align.length; i++){
          align[i] = 44;
          fonts[i] = MainScreen.smallFontName;
        }
        form.addValueGroup(5, 0, labels, align, 5, fonts );
        screenState = 7;
    }
    
    /**
     * Rebuilds the photo from the "Photo" record through the static photoBytes. Missing or
     * undecodable bytes give MainScreen.unavailableImage.
     */
    private void loadPhoto(){
        photoBytes = RecordStorage.loadRecord("Photo");
        if( photoBytes != null ){
          try{
            photo = Image.createImage(photoBytes, 0, photoBytes.length );
          }catch(Exception e){
            try{
              photo = MainScreen.unavailableImage;
            }catch(Exception e2){}
          }
        }
        else{
          try{
            photo = MainScreen.unavailableImage;
          }catch(Exception e){}
        }
    }
        
    /**
     * Parses the "Profile" record with readProfile and copies the session from MainScreen. Errors
     * are swallowed, leaving whatever fields were read. It returns whether userId is positive: the
     * stored id after a good read, or the previous value otherwise.
     */
    private boolean loadSavedProfile(){
      DataInputStream din = null;
      ByteArrayInputStream bin = null;
      byte[] data = RecordStorage.loadRecord("Profile");
      if( data != null ){
        try{
          bin = new ByteArrayInputStream(data);
          din = new DataInputStream(bin);
          readProfile(din);
          userName = MainScreen.userName;
          userId = MainScreen.userId;
          userPassword = MainScreen.userPassword;
          din.close();
          bin.close();
        }catch(Exception e){
        }
      }
      return userId > 0;
    }

    /**
     * Reads one profile in a fixed order shared by the server replies and the "Profile" record.
     * saveProfile writes the same order, so a field added or moved in one must be moved in the
     * other. Gender arrives as a genderOptions row 1 code and is replaced by its label; an unknown
     * code is kept as it is, with genderIndex -1.
     */
    private void readProfile(DataInputStream din) throws Exception {
      firstName = din.readUTF();
      lastName = din.readUTF();
      phone = din.readUTF();
      weight = din.readInt();
      gender = din.readUTF();
      if( gender.equals(genderOptions[1][0]) ) {
         genderIndex = 0;
         gender = genderOptions[0][genderIndex];
      }else if( gender.equals(genderOptions[1][1])){
         genderIndex = 1;
         gender = genderOptions[0][genderIndex];
      }else
         genderIndex = -1;
      age = din.readInt();
      // The birth date is read here as text and only split into its parts after the rest of the
      // record has been read.
      String date = din.readUTF();
      photoId = din.readInt();
      nickname = din.readUTF();
      city = din.readUTF();
      country = din.readUTF();
      occupation = din.readUTF();
      email = din.readUTF();
      website = din.readUTF();
      level = din.readInt();
      score = din.readInt();
                
      // La fecha de nacimiento viene con el formato dd-mm-aaaa
      if( date != null && !date.equals("") && date.length() > 2  ){
        birthDay = date.substring(0, 2);
        birthMonth = date.substring(3, 5);
        birthYear = date.substring(6, 10);
      }
      else{
        birthDay = "";
        birthMonth = "";
        birthYear = "";
      }
    }

    /**
     * Stores the static photoBytes as they are, so the caller must have just loaded the matching
     * photo.
     */
    private static void savePhoto(){
      RecordStorage.saveRecord("Photo", photoBytes);
    }

    /**
     * Serialises the profile fields for the "Profile" record in readProfile's order. Failures are
     * only printed, and the record is then left as it was.
     */
    private void saveProfile(){
    try{
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      
      dout.writeUTF(firstName);
      dout.writeUTF(lastName);
      dout.writeUTF(phone);      
      dout.writeInt(weight);
      
      String val = null;
      // The display label is turned back into its stored code. Any other text, including an empty
      // gender, is written as "".
      if( gender.equals(genderOptions[0][0]) )
        val = genderOptions[1][0];
      else if( gender.equals(genderOptions[0][1]))
        val = genderOptions[1][1];
      else
        val = "";
      
      dout.writeUTF(val);
      dout.writeInt(age);
      // Written as day-month-year with "-" separators, matching the fixed offsets that readProfile
      // uses.
      StringBuffer date = new StringBuffer(birthDay);
      date.append("-");
      date.append(birthMonth);
      date.append("-");
      date.append(birthYear);

      dout.writeUTF(date.toString());
      dout.writeInt(photoId);
      dout.writeUTF(nickname);
      dout.writeUTF(city);
      dout.writeUTF(country);
      dout.writeUTF(occupation);
      dout.writeUTF(email);
      dout.writeUTF(website);
      dout.writeInt(level);
      dout.writeInt(score);
        
      // ByteArrayOutputStream.close has no effect, so toByteArray after the closes still returns
      // every byte written.
      dout.flush();
      bout.close();
      dout.close();
      RecordStorage.saveRecord("Profile", bout.toByteArray());
    }catch(Exception e){
      System.out.println("Error en loadProfile:"+e.toString());
    }
  }

  /**
   * Fetches image id at the given size with request "5" to "Contenidos", sets photoBytes to the
   * reply and decodes it. The branches differ only in the fallback: "2" gives videoImage, "3"
   * audioImage, and "4" and "5" unavailableImage. Any other imageTypeId returns null and leaves
   * photoBytes null.
   */
  public static Image loadImage(int id, int width, int height, String type, String imageTypeId){
    Image img = null;
    // Cleared first, so an unmatched imageTypeId leaves no earlier image bytes behind for
    // savePhoto.
    photoBytes = null;

    if( imageTypeId.equals("2") ){
      photoBytes = MainScreen.fetchServerData("Contenidos", new String[]{"5", String.valueOf(id), type, String.valueOf(width), String.valueOf(height)});
      try{
        img = Image.createImage(photoBytes, 0, photoBytes.length );
      }catch(Exception e){
        // The generic error is shown only when no reply arrived and MainScreen.serverError is not
        // set. Bytes that arrived but could not be decoded just fall back to the placeholder.
        if ( photoBytes == null && !MainScreen.serverError )
            MainScreen.showMessage( StringTable.get(14, 10) );
        try{
          img = MainScreen.videoImage;
        }catch(Exception e2){}
      }
    }
    else if( imageTypeId.equals("3") ){
      photoBytes = MainScreen.fetchServerData("Contenidos", new String[]{"5", String.valueOf(id), type, String.valueOf(width), String.valueOf(height)});
      try{
        img = Image.createImage(photoBytes, 0, photoBytes.length );
      }catch(Exception e){
        if ( photoBytes == null && !MainScreen.serverError )
            MainScreen.showMessage( StringTable.get(14, 10) );
        try{
          img = MainScreen.audioImage;
        }catch(Exception e2){}
      }
    }
    else if( imageTypeId.equals("4") ){
      photoBytes = MainScreen.fetchServerData("Contenidos", new String[]{"5", String.valueOf(id), type, String.valueOf(width), String.valueOf(height)});
      try{
        img = null;
        img = Image.createImage(photoBytes, 0, photoBytes.length );
      }catch(Exception e){
        if ( photoBytes == null && !MainScreen.serverError )
            MainScreen.showMessage( StringTable.get(14, 10) );
        try{
          img = MainScreen.unavailableImage;
        }catch(Exception e2){}
      }
    }
    else if( imageTypeId.equals("5") ){
      photoBytes = MainScreen.fetchServerData("Contenidos", new String[]{"5", String.valueOf(id), type, String.valueOf(width), String.valueOf(height)});
      try{
        img = null;
        img = Image.createImage(photoBytes, 0, photoBytes.length );
      }catch(Exception e){
        if ( photoBytes == null && !MainScreen.serverError )
            MainScreen.showMessage( StringTable.get(14, 10) );
        try{
          img = MainScreen.unavailableImage;
        }catch(Exception e2){}
      }
    }
    return img;
  }

    /**
     * Este metodo sirve para actualizar los datos que se cargaron del servidor, y
     * finalmente se guardan los datos en las bases de datos locales (en la memoria
     * el dispositivo).
     */
    private void reloadData(){
        // The session, the counters and the Photo, Profile and Userdata records are cleared before
        // the request, so any failure below leaves the device signed out with no stored profile.
        MainScreen.userName = "";
        MainScreen.userId = 0;
        MainScreen.userPassword = "";
        MessageScreen.lastMessageCount = 0;
        MessageScreen.lastAlertCount = 0;
        ContactScreen.addedCount = 0;
        ContactScreen.removedCount = 0;
        RecordStorage.deleteRecord("Photo");
        RecordStorage.deleteRecord("Profile");
        RecordStorage.deleteRecord("Userdata");
        // Request "35" signs in with the current userName and userPassword fields. Callers set
        // these first, either from the login form or from MainScreen.
        byte[] response = MainScreen.fetchServerData("Usuarios", new String[]{ "35", userName, userPassword }); // Obtiene perfil del usuario del servidor
        try{
            ByteArrayInputStream bin = new ByteArrayInputStream(response);
            DataInputStream din = new DataInputStream(bin);
            // A positive id is the signed-in user, and the profile data follows in readProfile's
            // layout. Zero or a negative value shows entry 0 of table 14 and clears the session
            // again.
            userId = din.readInt();
            if( userId > 0 ){
              MainScreen.userName = userName;
              MainScreen.userId = userId;
              MainScreen.userPassword = userPassword;

              // Guardar informacion adicional del usuario (NO INCLUYE DATOS DE USUARIO)
              readProfile(din);
              StringTable.setFont(MainScreen.smallFontName);
              // Image.createImage(Image) makes an immutable copy of the fetched photo. photoBytes
              // still holds the fetched bytes for savePhoto below.
              photo = Image.createImage( loadImage(photoId, MainCanvas.width - 20, MainScreen.rowBounds[13] - MainScreen.rowBounds[5] - (StringTable.fontHeight() << 1), "5", "4") ); // Foto de perfil del usuario
              // saveProfile, savePhoto and MainScreen.saveUser persist what was just read, so the
              // init below, and later runs, can rebuild the profile from storage.
              saveProfile();
              savePhoto();
              MainScreen.saveUser();
              MessageScreen.lastMessageCount = 0;
              MessageScreen.lastAlertCount = 0;
              ContactScreen.addedCount = 0;
              ContactScreen.removedCount = 0;
              // The "Status" record is kept only when the reload started from the own-profile
              // view, state 1.
              if( screenState != 1 )
                RecordStorage.deleteRecord("Status");

              bin.close();
              din.close();
              // init now finds MainScreen.userId set and, unless isNewUser, rebuilds the
              // own-profile view from the records just written.
              init();
            }
            else
            {
                // init is not called on this path, so the current form stays on screen under the
                // message.
                MainScreen.showMessage(StringTable.get(14, 0));
                MainScreen.userName = "";
                MainScreen.userId = 0;
                MainScreen.userPassword = "";
                userName = "";
                userPassword = "";
                MessageScreen.lastMessageCount = 0;
                MessageScreen.lastAlertCount = 0;
                ContactScreen.addedCount = 0;
                ContactScreen.removedCount = 0;
                RecordStorage.deleteRecord("Photo");
                RecordStorage.deleteRecord("Profile");
                RecordStorage.deleteRecord("Userdata");
                if( screenState != 1 )
                  RecordStorage.deleteRecord("Status");
            }
        } catch(Exception e) {
                         // Any read or decode failure clears the session and the records as in the
                         // rejected case. It then rebuilds through init, which shows the login
                         // form because MainScreen.userId is now 0.
                         MainScreen.userName = "";
                         MainScreen.userId = 0;
                         MainScreen.userPassword = "";
                         userName = "";
                         userPassword = "";
                         MessageScreen.lastMessageCount = 0;
                         MessageScreen.lastAlertCount = 0;
                         ContactScreen.addedCount = 0;
                         ContactScreen.removedCount = 0;
                         RecordStorage.deleteRecord("Photo");
                         RecordStorage.deleteRecord("Profile");
                         RecordStorage.deleteRecord("Userdata");
                         if( screenState != 1 )
                           RecordStorage.deleteRecord("Status");
                         try{
                          init();
                         }catch(Exception exc){}
                         if( !MainScreen.serverError ){
                           MainScreen.showMessage( StringTable.get(14, 10) );
                         }
                         System.out.println("284ERROR AL LOGGEAR "+e.toString());
                        }
    }
    
  /**
   * Runs once per frame. It forwards the pending key to the form, updates the footer for the row
   * under the cursor, then acts on a marked row according to screenState. Each action resets
   * form.markedCursor to -1 so it fires once, and lastKeyCode is zeroed at the end.
   */
  private void handleInput(){
        if( screenState == 0 || screenState == 1 || screenState == 2 || screenState == 4 || screenState == 5 || screenState == 6 || screenState == 7 ) 
          form.handleKey(lastKeyCode);
        // Actualiza texto del footer de acuerdo al estado del formulario
        if( lastKeyCode != 0 ){
          switch( screenState )
          {
            case 0: // Pantalla de login
            {
              // Rows 0 and 1 share footer entry 169. Row 2 gives entry 91 and row 3 entry 92.
              if( form.cursor >= 0 && form.cursor <= 1 )
                MainScreen.setFooterText(StringTable.get(21, 169));
              else if( form.cursor >= 2 && form.cursor < form.totalRows )
                MainScreen.setFooterText(StringTable.get(21,form.cursor - 2 + 91));
            }break;
            case 1: // Pantalla del perfil del usuario
            {
              // Footer entries for own-profile rows 0 to 5; a cursor outside that range leaves the
              // footer unchanged.
              switch( form.cursor )
              {
                case 0:
                  MainScreen.setFooterText(StringTable.get(21, 84));
                  break;
                case 1:
                  MainScreen.setFooterText(StringTable.get(21, 85));
                  break;
                case 2:
                  MainScreen.setFooterText(StringTable.get(21, 87));
                  break;
                case 3:
                  MainScreen.setFooterText(StringTable.get(21, 88));
                  break;
                case 4:
                  MainScreen.setFooterText(StringTable.get(21, 86));
                  break;
                case 5:
                  MainScreen.setFooterText(StringTable.get(21, 89));
                  break;
              }
            }break;
            case 2: // Pantalla del perfil del amigo
            {
              // Rows 0 and 1 use entries 84 and 85. Row 4 shows entry 1 of table 16 in the
              // two-action layout, the same text as that row's label.
              if( form.cursor >= 0 && form.cursor <= 1 )
                MainScreen.setFooterText(StringTable.get(21,form.cursor + 84) );
              else if( form.cursor == 2 )
                MainScreen.setFooterText(StringTable.get(21, 36));
              else if( form.cursor == 3 )
                MainScreen.setFooterText(StringTable.get(21, 97));
              else if( form.cursor == 4 ){
                if( isContact )
                  MainScreen.setFooterText(StringTable.get(21, 98));
                else
                  MainScreen.setFooterText(StringTable.get(16, 1));
              }
              else if( form.cursor == 5 ){
                MainScreen.setFooterText(StringTable.get(21, 99));
              }
              else if( form.cursor == 6 ){
                MainScreen.setFooterText(StringTable.get(21, 88));
              }
            }break;
            case 4: // Pantalla para escribir un mensaje directo
            {
              if( form.cursor == 0 )
                MainScreen.setFooterText(StringTable.get(6,0));
              else if( form.cursor == 1 )
                MainScreen.setFooterText(StringTable.get(21, 38));
              else if( form.cursor == 2 )
                MainScreen.setFooterText(StringTable.get(16, 1));
            }break;
            case 5: // Pantalla de edicion de datos
            {
              // Row 0 is back, the last row submits, and every field row between them shares entry
              // 86.
              if( form.cursor == 0 )
                MainScreen.setFooterText(StringTable.get(21, 36));
              else if (form.cursor == form.totalRows - 1)
                MainScreen.setFooterText(StringTable.get(21, 88));
              else
                MainScreen.setFooterText(StringTable.get(21, 86));
            }
          }

        } 

        switch( screenState )
        {
          case 0: // Pantalla de login
          {
            // A marked row 2 signs in and a marked row 3 registers. Both need a non-blank name and
            // password, or they show entry 2 of table 26 instead.
            if( form.markedCursor != -1 ) 
            {
              if( form.markedCursor == 2 ){
                  userName = form.getText(0, 0);
                  userPassword = form.getText(0, 1);
                  if( !MainScreen.isBlank( userName ) && !MainScreen.isBlank( userPassword ) ){
                      // ... si, verifica si es un usuario valido del servidor e intenta obtener la informacion entera del usuario
                      reloadData();
                      // With isNewUser the screen closes after the attempt whatever its outcome.
                      // Otherwise reloadData has already rebuilt the form or left it showing.
                      if(isNewUser)
                        finished = true;
                  }  
                  else
                  {
                      MainScreen.showMessage(StringTable.get(26, 2));
                  }
              }
              else if( form.markedCursor == 3 ){
                // -- Si, el usuario quiere crear una cuenta...
                // primero comprueba que el usuario haya llenado el usuario y la contrasenia
                userName = form.getText(0, 0);
                userPassword = form.getText(0, 1);
                if( !MainScreen.isBlank(userName) && !MainScreen.isBlank(userPassword) ){
                  // Request "4" carries the name, the password and an empty third value. The reply
                  // int is the new id when positive, and otherwise an index into table 14, where 0
                  // shows entry 0.
                  byte[] data = MainScreen.fetchServerData("Usuarios", new String[]{ "4", userName,userPassword,""});
                  try{
                        ByteArrayInputStream bin = new ByteArrayInputStream(data);
                        DataInputStream din = new DataInputStream(bin);
                        userId = din.readInt();
                        if( userId <= 0 )
                          MainScreen.showMessage(StringTable.get(14, Math.abs(userId)));
                        else{
                          MainScreen.showMessage(StringTable.get(26, 24));
                          MainScreen.userName = userName;
                          MainScreen.userId = userId;
                          MainScreen.userPassword = userPassword;
                          firstName = "";
                          lastName = "";
                          phone = "";
                          weight = 0;
                          gender = "";
                          age = 0;
                          // A new account starts with photoId 4 and the listed fields cleared. The
                          // profile, photo and user are then stored, so that init can rebuild the
                          // profile view.
                          photoId = 4;
                          nickname = "";
                          city = "";
                          country = "";
                          occupation = "";
                          photo = loadImage(photoId, MainCanvas.width - 20, MainScreen.rowBounds[13] - MainScreen.rowBounds[5] - (StringTable.fontHeight() << 1), "5", "4");
                          saveProfile();
                          savePhoto();
                          MainScreen.saveUser();
                          MessageScreen.lastMessageCount = 0;
                          MessageScreen.lastAlertCount = 0;
                          ContactScreen.addedCount = 0;
                          ContactScreen.removedCount = 0;
                          RecordStorage.deleteRecord("Status");
                        }
                        bin.close();
                        din.close();
                  }  catch(Exception e) {
                         if ( data == null || !MainScreen.serverError )
                            MainScreen.showMessage( StringTable.get(14, 10) );
                         System.out.println("ERROR AL REGISTRAR "+e.toString());
                        }
                 // Runs after success or failure. A new user ends the screen; any other user gets
                 // init, which shows the profile if registration set MainScreen.userId and the
                 // login form again otherwise.
                 try{
                   if(isNewUser)
                      finished = true;
                   else
                      init();
                 }catch(Exception e){}
                }
                else{
                   MainScreen.showMessage(StringTable.get(26, 2));
                }
              }
            form.markedCursor = -1;
            }
          }break;
          case 1: // Pantalla del perfil del usuario
          {            
            // The three targets are counted from the end, to match the three wrapped rows that
            // init adds last. This keeps them right whether or not size class 2 adds an extra text
            // row.
            if( form.markedCursor == form.totalRows - 3 ){
              showEditForm();
            }else if( form.markedCursor == form.totalRows - 2 ){
                // The stored session is copied into the fields that reloadData signs in with.
                userName = MainScreen.userName;
                userPassword = MainScreen.userPassword;
                reloadData();
            }else if( form.markedCursor == form.totalRows - 1 ){
              try{
                // active is cleared while the nested ContentBrowser runs its own loop and restored
                // afterwards. The profile is then reloaded from the server.
                active = false;
                ContentBrowser cb = new ContentBrowser();
                cb.init();
                cb.loadContent(MainScreen.userId, 4);
                MainScreen.appendFooterPath(StringTable.get(3, 3));
                cb.run();
                active = true;
                reloadData();
              }catch(Exception e){}
            }
            form.markedCursor = -1;
          }break;
          case 2: // Pantalla del perfil del amigo
          {
            if( form.markedCursor != -1 ) 
            { 
               switch( form.markedCursor )
               {
                 case 2: // Regresar
                   finished = true;
                   break;
                 case 3: // Servicios
                   try{
                    // The same nested-browser pattern as on the own profile, but for contactId and
                    // with no reload afterwards.
                    active = false;
                    ContentBrowser cb = new ContentBrowser();
                    cb.init();
                    cb.loadContent(contactId, 0);
                    MainScreen.appendFooterPath(StringTable.get(3, 3));
                    cb.run();
                    active = true;
                   }catch(Exception e){}
                   break;
                 case 4: // Enviar mensaje directo
                   // With isContact the message is written in a modal MessageScreen. Otherwise
                   // an inline form is built here and state 4 takes over.
                   if( isContact ) {
                       try{
                        // The modal screen is set up in its state 2 with the contact as recipient,
                        // and runs to completion before this screen resumes.
                        active = false;
                        MessageScreen directMessage = new MessageScreen();
                        directMessage.initialized = true;
                        directMessage.state = 2; // Estado: Enviar mensaje directo
                        directMessage.recipientId = contactId; // Id del Amigo
                        directMessage.showComposeForm( userName, "" ); // Escribir un mensaje directo
                        directMessage.modal = true;
                        directMessage.dismissed = false;
                        directMessage.run();
                        active = true;
                       }catch(Exception e){}
                   }else{
                       // Row 0 back, row 1 the message field (group 1, field 0) and row 2 the send
                       // row, which are the positions state 4 expects.
                       form = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
                       String[] labels = new String[] { StringTable.get(6, 0) };
                       String[] fonts = new String[] { MainScreen.smallFontName };
                       int[] align = new int[]{ 28 };                       
                       for(int index = 0; index < labels.length; index++)
                           fonts[index] = MainScreen.smallFontName;
                       form.addValueGroup(10, 0, labels, align, 5, fonts );
                       // Enviar mensaje directo al amigo
                       labels = new String[] { StringTable.get(17, 5) + userName };
                       String[] values = new String[] { "" };
                       fonts = new String[] { MainScreen.smallFontName };                       
                       int[] modes = new int[] { OptionList.MODE_FIXED };
                       int[] sizes = new int[]{ OptionList.defaultWidth };
                       form.addTextGroup(10, 0, labels, values, 5, 6, fonts, modes, sizes);
                       labels = new String[]{ StringTable.get(6, 4) };
                       fonts = new String[labels.length];
                       fonts[0] = MainScreen.smallFontName;
                       form.addWrappedGroup(10, labels, 10, fonts);
                       // State 4 takes over the key handling until back or send returns to state
                       // 2.
                       screenState = 4;
                       MainScreen.setFooterText( StringTable.get(6, 0) );
                   }
                   break;
                 // Request "12" removes the contact, a row only the three-action layout has. A
                 // positive reply closes the screen and lowers the added count by one.
                 case 5: 
                   if( isContact )
                   {
                       // Eliminar al usuario de la lista de amigos
                       byte[] data = MainScreen.fetchServerData("Contactos", new String[]{"12", contactId + ""});
                       // Like the other replies, a result of 0 or below is an error indexing table
                       // 14. A null reply falls into the catch below.
                       try{
                            ByteArrayInputStream bin = new ByteArrayInputStream(data);
                            DataInputStream din = new DataInputStream(bin);
                            int result = din.readInt();
                            if( result <= 0 )
                              MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
                            else{
                              MainScreen.showMessage(StringTable.get(26, 25));
                              ContactScreen.addedCount--;
                              finished = true;
                            }
                            bin.close();
                            din.close();
                       }  catch(Exception e) { if ( data == null || !MainScreen.serverError )
                                                  MainScreen.showMessage( StringTable.get(14, 10) );
                                               System.out.println("ERROR AL BORRAR USUARIO "+e.toString());
                                             }
                   }break;
               }
               form.markedCursor = -1;
            }
          }break;
          case 4: // Pantalla para escribir un mensaje directo
          {
            if( form.markedCursor != -1  ) 
            {
                switch( form.markedCursor ) {
                case 0: // regresar
                  screenState = 2;
                  showProfileMenu();
                  break;
                case 1:
                  break;
                case 2 : // Enviar mensaje directo
                {
                  // Every '^' in the message becomes a space before the text goes into request
                  // "10".
                  String msg = form.getText(1, 0).replace('^', ' ');
                  // Enviar mensaje directo a tu amigo
                  byte[] data = MainScreen.fetchServerData("Contactos", new String[]{ "10", contactId + "", msg });
                  try{
                    ByteArrayInputStream bin = new ByteArrayInputStream(data);
                    DataInputStream din = new DataInputStream(bin);
                    int result = din.readInt();
                    // Only a negative result counts as an error here, and 0 counts as sent, unlike
                    // the tests for 0 or below on the other replies.
                    if( result < 0)
                      MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
                    else{
                       MainScreen.showMessage(StringTable.get(26, 26));
                    }
                    bin.close();
                    din.close();
                  }catch(Exception e){
                             if ( !MainScreen.serverError ){
                                MainScreen.showMessage( StringTable.get(14, 10) );
                             }
                  }
                  // The profile menu is rebuilt after any outcome, returning to state 2.
                  screenState = 2;
                  showProfileMenu();
                }break;
              }
              form.markedCursor = -1;
            }
          }break;
          case 5: // Pantalla de edicion de datos
          {
            if( form.markedCursor != -1 ) 
            {              
              // Row 0 goes back. The footer path entry added by showEditForm is removed before init
              // rebuilds the profile.
              if( form.markedCursor == 0 ){
                try{
                  MainScreen.trimFooterPath();
                  init();
                }catch(Exception e){}
              }
              else if( form.markedCursor == 4 ) {// Seleccionar el genero
                // The typed values are copied by field position (0 to 7), so showEditForm can
                // restore the same positions after the list closes.
                typedFirstName = form.getText(1, 0);
                typedLastName = form.getText(1, 1);
                typedNickname = form.getText(1, 2);
                typedGender = form.getText(1, 3);
                typedBirthDay = form.getText(1, 4);
                typedBirthMonth = form.getText(1, 5);
                typedBirthYear = form.getText(1, 6);
                typedOccupation = form.getText(1, 7);
                showGenderList();                
              }
              else if( form.markedCursor == 8 ) {// Seleccionar la ocupacion
                typedFirstName = form.getText(1, 0);
                typedLastName = form.getText(1, 1);
                typedNickname = form.getText(1, 2);
                typedGender = form.getText(1, 3);
                typedBirthDay = form.getText(1, 4);
                typedBirthMonth = form.getText(1, 5);
                typedBirthYear = form.getText(1, 6);
                typedOccupation = form.getText(1, 7);
                showOccupations();                
              }
              else if( form.markedCursor == form.totalRows - 1 ) {
                // verifica la fecha de nacimiento antes de enviar los datos al servidor.

                String day = form.getText(1,4);
                String month = form.getText(1,5);
                String year = form.getText(1,6);
                // A blank date passes with all three parts empty, and a partial date is rejected.
                // A full date must have day 1 to 31, month 1 to 12 and year 1901 to 2009.
                int index = 0;
                
                if( day.equals("") && month.equals("") && year.equals("") ){ // El usuario dejo en blanco la fecha de nacimiento
                   updateProfile();
                }else if( day.equals("") || month.equals("") || year.equals("") ){ // El usuario no puso la fecha completa
                   MainScreen.showMessage( StringTable.get(14,52) );
                }else if( // El usuario puso una fecha razonable
                          (Integer.parseInt(day) > 0 && Integer.parseInt(day) < 32) &&
                          (Integer.parseInt(month) > 0 && Integer.parseInt(month) < 13) &&
                          (Integer.parseInt(year) > 1900 && Integer.parseInt(year) < 2010)
                        )
                {
                  // The day must fit the month. Example: 31-04-1999 passes the range test, but
                  // daysInMonth[3] is 30, so it is rejected.
                  if( daysInMonth[Integer.parseInt(month) - 1] >= Integer.parseInt(day) )
                  {
                    // Only day 29 of February reaches the leap test. 29-02-1900 is rejected
                    // because 1900 % 100 == 0 and 1900 % 400 != 0, while 29-02-2004 is accepted.
                    if( Integer.parseInt(month) == 2 && daysInMonth[1] <= Integer.parseInt(day)){
                       if(!(Integer.parseInt(month) == 2 && Integer.parseInt(day) == 29 && Integer.parseInt(year)%4 == 0 && (Integer.parseInt(year)%100 != 0 || Integer.parseInt(year)%400 == 0))){
                          MainScreen.showMessage(StringTable.get(14,52));
                       }else{
                          updateProfile();
                       }
                    }else{
                       updateProfile();
                    }
                  }else
                     MainScreen.showMessage(StringTable.get(14,52));
                }
                else{
                  MainScreen.showMessage(StringTable.get(14,52));
                }                
              }
              form.markedCursor = -1;
            }
          }break;
          case 6: // Pantalla de lista de ocupaciones
          {            
            if( form.markedCursor != -1 ) 
            {
              // Both menuItems rows are indexed by the marked row. The paired value goes to
              // zipCode and the label to typedOccupation, which showEditForm then restores into
              // field 7.
              zipCode = menuItems[1][form.markedCursor];
              typedOccupation = menuItems[0][form.markedCursor];
              form.markedCursor = -1;
              showEditForm();
            }
          }break;
          case 7: // Pantalla de lista de generos
          {            
            if( form.markedCursor != -1 ) 
            {
              // The chosen label is kept in typedGender, field 3. genderIndex decides what
              // showEditForm displays.
              genderIndex = form.markedCursor;
              typedGender = genderOptions[0][genderIndex];
              form.markedCursor = -1;
              showEditForm();
            }
          }break;
        }
        
        lastKeyCode = 0;
      }
  
  /**
   * Sends the edit form to the server with request "33", then reloads everything through
   * reloadData whatever the result. The local lastName, nickname and gender shadow the fields, so
   * "this." is needed wherever the fields themselves are set.
   */
  private void updateProfile(){
    try{

       byte[] data;
       String birthday, birthmonth, birthyear, gender, name, lastName, nickname;
       
       // A blank date part is sent as "-1". The fields are read by position: 4 day, 5 month, 6
       // year.
       if( form.getText(1, 4).equals("") )
         birthday = "-1";
       else
         birthday = form.getText(1, 4);

       if( form.getText(1, 5).equals("") )
         birthmonth = "-1";
       else
         birthmonth = form.getText(1, 5);

       if( form.getText(1, 6).equals("") )
         birthyear = "-1";
       else
         birthyear = form.getText(1, 6);
        
       // The gender code is taken from genderIndex, the value the gender list sets, not from the
       // text in field 3.
       if( genderIndex == -1 ) 
          gender = "";
       else
          gender = genderOptions[1][genderIndex];
          
       // A blank first name, last name or nickname is sent as a single space.
       name = form.getText(1,0);
       if( name.equals("") )
         name = " ";

       lastName = form.getText(1,1);
       if( lastName.equals("") )
           lastName = " ";

       nickname = form.getText(1, 2);
       if( nickname.equals("") )
           nickname = " ";
           
       // Enviar peticion al servidor para que guarde la informacion actualizada
       data = MainScreen.fetchServerData("Usuarios", new String[]{ "33",name,lastName,phone+"",0+"",gender,birthday,birthmonth,birthyear,photoId+"",nickname,city,country,zipCode,"","","-1"});
       ByteArrayInputStream bin = new ByteArrayInputStream(data);
       DataInputStream din = new DataInputStream(bin);
       int result = din.readInt();
       
       if (result < 0) {
          MainScreen.showMessage( StringTable.get(13, 19));
       }else{
          // The form positions match showEditForm: 0 first name, 1 last name, 2 nickname, 4 to 6 the
          // date and 7 occupation.
          firstName = form.getText(1, 0);
          this.lastName = form.getText(1, 1);
          this.nickname = form.getText(1, 2);
          birthDay = form.getText(1, 4);
          birthMonth = form.getText(1, 5);
          birthYear = form.getText(1, 6);
          occupation = form.getText(1, 7);
          MainScreen.showMessage(StringTable.get(13, 18));
       }

       userName = MainScreen.userName;
       userPassword = MainScreen.userPassword;
       // reloadData re-reads the profile from the server and calls init on success, which replaces
       // the edit form with the profile view.
       reloadData();
    }catch(Exception e){
        System.out.println("Error al asignar foto nueva de perfil:"+e.toString());
    }
  }
  
  /**
   * A frame loop with a 30 ms pause per pass, where each pass handles input and repaints through
   * refresh. Before a contact profile is loaded the loop ends on an exit or back request, finished
   * or MainScreen.finished; once loaded is true, only the last two end it.
   */
  public final void update()throws Exception {  
    active = true;
    while( ( !(exitRequested || backRequested) && !MainScreen.finished && !finished && !loaded ) || ( !MainScreen.finished && !finished && loaded ) ){
        handleInput();
        refresh();
        ResourceUtil.pause(30);
    }
    // exitRequested maps to MainScreen.goBack and backRequested to MainScreen.goForward, and each
    // flag is cleared for the next run.
    if( exitRequested ){
        exitRequested = false;
        MainScreen.goBack = true;        
    }else if( backRequested ){
        backRequested = false;
        MainScreen.goForward = true;
    }
  }

  public final void render(Graphics g) throws Exception {
    // The form is painted only in the listed states; any other screenState draws nothing here.
    if( screenState == 0 || screenState == 1 || screenState == 2 || screenState == 4 || screenState == 5 || screenState == 6 || screenState == 7) 
        form.paint(g);    
  }
  
  /**
   * Keys 4096 and 8192 become exit and back requests only while form.navigating is set. Otherwise
   * they, like every other key, are queued in lastKeyCode for the next handleInput, and a new key
   * overwrites one not yet handled.
   */
  public final  void onKey(int key) throws Exception {
    switch(key) {
      case 4096:
          if( form.navigating )
              exitRequested = true;
          else
            lastKeyCode = key;
          break;
      case 8192:
          if( form.navigating ) {
              backRequested = true;
          }else
              lastKeyCode = key;
          break;
      default: 
          lastKeyCode = key;
    }
  }
}
