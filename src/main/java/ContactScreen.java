/*
 * Drives a paged contact list and user search over a server whose replies are read with
 * DataInputStream: a leading int gives a count or result, and negative values index an error
 * string in StringTable group 14. onKey stores keys and update loops over handleCommand, which
 * forwards the key to the OptionList menu, refreshes the footer hint and acts on the row the menu
 * marks, moving among state 0 (main menu), 1 (search form), 2 (contact and user list) and 3
 * (actions for one contact). handleUsersReply fills userRows and contactRows, buildUserList turns
 * them into the list, and handleUsersReply also picks the next screen when a page comes back
 * empty. In select mode the same list picks one entry into selectedId and selectedName, then ends
 * the loop through finished. The static addedCount and removedCount persist across instances and
 * label the first main-menu row.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * render paints the menu, onKey records input, and update runs the loop that consumes that input
 * until the screen exits back, forward or with a selection.
 */
public final class ContactScreen extends Scene {

   /**
    * Relabels the first main-menu row with a count. A nonzero removedCount wins over addedCount.
    * Entry 24/5 is used for counts above one and 24/4 for exactly one, and entries 24/2 and 24/1
    * play the same roles for addedCount. Example: removedCount 3 gives the base label 2/0, then
    * "~(3 ", entry 24/5 and ")". With both counts zero the plain label is restored.
    */
   private void showCountMessage() {
      if(removedCount > 1) {
         this.menu.setLabel(0, 0, StringTable.get(2, 0) + "~(" + removedCount + " " + StringTable.get(24, 5) + ")");
      } else if(removedCount == 1) {
         this.menu.setLabel(0, 0, StringTable.get(2, 0) + "~(" + removedCount + " " + StringTable.get(24, 4) + ")");
      } else if(addedCount > 1) {
         this.menu.setLabel(0, 0, StringTable.get(2, 0) + "~(" + addedCount + " " + StringTable.get(24, 2) + ")");
      } else if(addedCount == 1) {
         this.menu.setLabel(0, 0, StringTable.get(2, 0) + "~(" + addedCount + " " + StringTable.get(24, 1) + ")");
      } else {
         this.menu.setLabel(0, 0, StringTable.get(2, 0));
      }

   }

   /**
    * Sends the request to the "Contactos" service and reads one result int. A positive result is
    * stored in listType, and types 2 and 3 carry a second int that goes into totalCount, which
    * handleCommand turns into a count label. Zero or negative results show a message and reset to
    * the main menu. Because init zeroes listType and totalCount, the caller's label update then
    * does nothing.
    */
   private void handleContactsReply(String[] request) {
      byte[] reply = MainScreen.fetchServerData("Contactos", request);

      try {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(reply);
         DataInputStream in = new DataInputStream(byteStream);
         int result;
         if((result = in.readInt()) > 0) {
            this.listType = result;
            if(this.listType == 2) {
               this.totalCount = in.readInt();
            } else if(this.listType == 3) {
               this.totalCount = in.readInt();
            } else {
               // Other positive types keep their listType, but totalCount stays as it was and no
               // label follows.
               MainScreen.showMessage(StringTable.get(26, 33));
            }

            in.close();
            byteStream.close();
         } else if(result == 0) {
            MainScreen.showMessage(StringTable.get(26, 10));
            // Clearing menuReady before init makes it build the main menu and return to state 0
            // instead of rebuilding the search form.
            this.state = 0;
            this.menuReady = false;
            this.init();
            this.menu.markedCursor = -1;
         } else {
            // A negative result indexes group 14 by its magnitude, so -3 shows entry 14/3.
            MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
            this.state = 0;
            this.menuReady = false;
            this.init();
            this.menu.markedCursor = -1;
         }
      } catch (Exception e) {
         // A null reply makes the ByteArrayInputStream constructor throw and lands here. The
         // generic entry 14/10 is shown unless a reply arrived while MainScreen.serverError was
         // set.
         if(reply == null || !MainScreen.serverError) {
            MainScreen.showMessage(StringTable.get(14, 10));
         }

         this.menu.markedCursor = -1;
      }
   }

   /**
    * Fetches one page from the "Usuarios" service and chooses what follows. Per user, the reply
    * holds an int, a string, an int, a string and an int. Outside select mode it also reloads the
    * contacts. A page with users builds the list in state 2. An empty page shows the contacts
    * alone, stays on the search form, steps back a page, returns to the main menu, or ends select
    * mode with selectedId -99. Any read failure returns to the main menu.
    */
   private void handleUsersReply(String[] request) {
      byte[] reply = MainScreen.fetchServerData("Usuarios", request);

      try {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(reply);
         DataInputStream in = new DataInputStream(byteStream);
         int count;
         // A negative count is an error. Select mode ends at once; otherwise init rebuilds
         // whatever menu the current menuReady and state select, and the method returns.
         if((count = in.readInt()) < 0) {
            MainScreen.showMessage(StringTable.get(14, Math.abs(count)));
            if(selectMode) {
               this.finished = true;
            } else {
               this.init();
               this.menu.markedCursor = -1;
            }

            return;
         }

         if(count > 0) {
            // Each row has six slots but only five are filled. Column 0 is the id passed to
            // openProfile, column 1 the displayed name, column 2 a flag that must equal "1" for a
            // profile to open, column 3 the text shown after entry 17/3, and column 4 the number
            // given to ProfileScreen.loadImage.
            this.userRows = new String[count][6];
            // userCount holds the full count sent by the server, while buildUserList shows at most
            // pageSize of these rows.
            this.userCount = count;

            for(int i = 0; i < count; ++i) {
               String[] row = this.userRows[i];

               row[0] = in.readInt() + "";
               row[1] = in.readUTF();
               row[2] = in.readInt() + "";
               row[3] = in.readUTF();
               row[4] = in.readInt() + "";
            }

            in.close();
            byteStream.close();
         }

         if(selectMode) {
            // In select mode the contact group is replaced by one entry with id "-1" and label
            // 0/4, so picking it at cursor 1 sets selectedId to -1. When the page is empty,
            // contactRows keeps its earlier value.
            if(count > 0) {
               this.contactCount = 1;
               this.contactRows = new String[this.contactCount][4];
               if(count > 0) {
                  this.contactRows[0][0] = "-1";
                  this.contactRows[0][1] = StringTable.get(0, 4);
                  this.contactRows[0][2] = "";
                  this.contactRows[0][3] = "";
               }
            }

            this.state = 2;
            this.menuReady = true;
            this.buildUserList(this.pageOffset);
         } else {
            // Each contact row read below is an int id and three strings. Column 1 is the name
            // used in labels, and column 2 is the value shown on the contact's detail row in state
            // 3.
            byte[] contactsReply = MainScreen.fetchServerData("Contactos", new String[]{"13", "0", "100", "0"});

            try {
               ByteArrayInputStream contactsByteStream = new ByteArrayInputStream(contactsReply);
               DataInputStream contactsIn = new DataInputStream(contactsByteStream);

               int contactTotal;
               if((contactTotal = contactsIn.readInt()) > 0) {
                  this.contactRows = new String[contactTotal][4];

                  for(int i = 0; i < contactTotal; ++i) {
                     this.contactRows[i][0] = contactsIn.readInt() + "";
                     this.contactRows[i][1] = contactsIn.readUTF();
                     this.contactRows[i][2] = contactsIn.readUTF();
                     this.contactRows[i][3] = contactsIn.readUTF();
                  }

                  contactsByteStream.close();
                  contactsIn.close();
               } else {
                  this.contactRows = null;
               }
            } catch (Exception e) {
               // A failure here only drops the contacts; the user page already read is kept.
               this.contactRows = null;
            }
         }

         // Count is zero or more from here, because negative counts returned earlier.
         if(count > 0) {
            this.state = 2;
            this.menuReady = true;
            this.buildUserList(this.pageOffset);
         } else if(this.contactRows != null && this.pageOffset == 0) {
            if(this.state != 1) {
               MainScreen.showMessage(StringTable.get(26, 10));
               this.userCount = 0;
               this.state = 2;
               this.buildUserList(0);
            } else {
               MainScreen.showMessage(StringTable.get(26, 0));
               this.state = 1;
               this.init();
            }
         } else if(count == 0) {
            if(this.state == 2) {
               MainScreen.showMessage(StringTable.get(26, 10));
               // With contactsMode false, meaning a search, and contacts loaded, the list returns
               // to the main menu. In select mode it ends with selectedId -99 and an empty
               // selectedName instead.
               if(!this.contactsMode && this.contactRows != null && this.contactRows.length > 0) {
                  if(!selectMode) {
                     this.menuReady = false;
                     this.init();
                  } else {
                     selectedId = -99;
                     selectedName = "";
                     this.finished = true;
                  }
               } else if(this.contactsMode && this.pageOffset > 0) {
                  // empty page: step back to the previous one
                  this.pageOffset -= pageSize;
                  // The clamp keeps the offset at zero or above. The recursion ends because each
                  // empty page lowers pageOffset until a page has users or offset 0 is reached.
                  // Example: with pageSize 5, an empty page at offset 10 retries at 5, then at 0.
                  if(this.pageOffset < 0) {
                     this.pageOffset = 0;
                  }

                  // Index 2 holds the offset in the "8" request {"8", page size, offset}, the form
                  // used whenever contactsMode is set.
                  request[2] = this.pageOffset + "";
                  this.handleUsersReply(request);
               } else if(this.pageOffset == 0) {
                  if(!selectMode) {
                     this.menuReady = false;
                     this.init();
                  } else {
                     selectedId = -99;
                     selectedName = "";
                     this.finished = true;
                  }
               }
            } else if(this.state == 1) {
               // From the search form an empty result shows entry 26/0. Init then rebuilds the
               // form in state 1 with its fields cleared, or the page steps back as in the list
               // case.
               MainScreen.showMessage(StringTable.get(26, 0));
               if(!this.contactsMode && this.contactRows != null && this.contactRows.length > 0) {
                  this.state = 1;
                  this.init();
               } else if(this.contactsMode && this.pageOffset > 0) {
                  this.pageOffset -= pageSize;
                  if(this.pageOffset < 0) {
                     this.pageOffset = 0;
                  }

                  request[2] = this.pageOffset + "";
                  this.handleUsersReply(request);
               } else if(this.pageOffset == 0) {
                  this.state = 1;
                  this.init();
               }
            }

            this.menu.markedCursor = -1;
         } else {
            MainScreen.showMessage(StringTable.get(14, Math.abs(count)));
            this.init();
            this.menu.markedCursor = -1;
         }

      } catch (Exception e) {
         // Read failures land here, including those from a null reply and from buildUserList.
         // Entry 26/7 is shown when a reply arrived with MainScreen.serverError set; otherwise the
         // generic entry 14/10 is shown.
         if(reply != null && MainScreen.serverError) {
            MainScreen.showMessage(StringTable.get(26, 7));
         } else {
            MainScreen.showMessage(StringTable.get(14, 10));
         }

         // Blanks the text of group 0 rows 0 through totalRows - 3 before init replaces the menu
         // with the main menu.
         if(this.menu != null) {
            for(int i = 0; i < this.menu.totalRows - 2; ++i) {
               this.menu.setText(0, i, "");
            }
         }

         this.menuReady = false;
         this.init();
         this.menu.markedCursor = -1;
      }
   }

   /**
    * Replaces menu with a new list in the row order handleCommand relies on. Row 0 is back, then
    * one row per contact in contacts mode, then up to pageSize users, then the previous and next
    * rows. handleCommand maps cursors onto userRows by subtracting the back row and the contact
    * rows.
    */
   private void buildUserList(int offset) {
      // The list spans from rowBounds[3] to rowBounds[13], with each bound shifted down by half a
      // row height.
      this.menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
      String[] backLabels = new String[]{StringTable.get(6, 0)};
      String[] backFonts = new String[backLabels.length];
      int[] backModes = new int[]{28};

      for(int i = 0; i < backFonts.length; ++i) {
         backFonts[i] = MainScreen.smallFontName;
      }

      // Only sizeIndex 0, 1 and 2 add groups. Value 0 uses wider spacing, and 1 and 2 share the
      // same arguments; the same pattern repeats for every group below.
      if(MainScreen.sizeIndex == 0) {
         this.menu.addValueGroup(10, 0, backLabels, backModes, 5, backFonts);
      } else if(MainScreen.sizeIndex == 1) {
         this.menu.addValueGroup(5, 0, backLabels, backModes, 5, backFonts);
      } else if(MainScreen.sizeIndex == 2) {
         this.menu.addValueGroup(5, 0, backLabels, backModes, 5, backFonts);
      }

      // Outside contacts mode the contacts loaded by handleUsersReply are dropped, so search
      // results show only back, users and paging rows. handleCommand then indexes userRows by the
      // cursor minus one.
      if(!this.contactsMode) {
         this.contactRows = null;
      }

      if(this.contactRows != null && this.contactRows.length > 0) {
         String[] contactLabels = new String[this.contactRows.length];
         String[] contactFonts = new String[this.contactRows.length];
         int[] contactModes = new int[this.contactRows.length];

         for(int i = 0; i < contactLabels.length; ++i) {
            // In select mode contacts form a plain group labelled with entry 24/0. Otherwise they
            // are value rows with mode 37, labelled with entry 17/0 and the contact name.
            if(selectMode) {
               contactLabels[i] = StringTable.get(24, 0) + " " + this.contactRows[i][1];
               contactFonts[i] = MainScreen.smallFontName;
            } else {
               contactLabels[i] = StringTable.get(17, 0) + " " + this.contactRows[i][1];
               contactFonts[i] = MainScreen.smallFontName;
               contactModes[i] = 37;
            }
         }

         if(selectMode) {
            if(MainScreen.sizeIndex == 0) {
               this.menu.addSimpleGroup(10, 0, contactLabels, 5, contactFonts);
            } else if(MainScreen.sizeIndex == 1) {
               this.menu.addSimpleGroup(5, 0, contactLabels, 5, contactFonts);
            } else if(MainScreen.sizeIndex == 2) {
               this.menu.addSimpleGroup(5, 0, contactLabels, 5, contactFonts);
            }
         } else if(MainScreen.sizeIndex == 0) {
            this.menu.addValueGroup(10, 0, contactLabels, contactModes, 5, contactFonts);
         } else if(MainScreen.sizeIndex == 1) {
            this.menu.addValueGroup(5, 0, contactLabels, contactModes, 5, contactFonts);
         } else if(MainScreen.sizeIndex == 2) {
            this.menu.addValueGroup(5, 0, contactLabels, contactModes, 5, contactFonts);
         }
      }

      // Users and paging rows are added only when the page has users. pageOffset is updated only
      // in that case, so an empty page keeps the previous offset.
      if(this.userCount > 0) {
         this.pageOffset = offset;
         // Example: userCount 7 with pageSize 5 shows userRows[0] through userRows[4].
         String[] userLabels = new String[Math.min(pageSize, this.userCount)];
         String[] userFonts = new String[userLabels.length];

         for(int i = 0; i < userFonts.length; ++i) {
            userFonts[i] = MainScreen.smallFontName;
         }

         Image[] userImages = new Image[userLabels.length];
         if(!selectMode) {
            for(int i = 0; i < userLabels.length; ++i) {
               userLabels[i] = this.userRows[i][1] + "~" + StringTable.get(17, 3) + " " + this.userRows[i][3];
               // Column 4 is parsed for loadImage together with the thumbnail size. A non-numeric
               // value throws NumberFormatException, which the try blocks of handleUsersReply
               // catch, because every call to this method is made inside them.
               userImages[i] = ProfileScreen.loadImage(Integer.parseInt(this.userRows[i][4]), MainScreen.thumbnailWidth, MainScreen.thumbnailHeight, "5", "4");
            }
         } else {
            for(int i = 0; i < userLabels.length; ++i) {
               userLabels[i] = this.userRows[i][1];
               userImages[i] = ProfileScreen.loadImage(Integer.parseInt(this.userRows[i][4]), MainScreen.thumbnailWidth, MainScreen.thumbnailHeight, "5", "4");
            }
         }

         if(MainScreen.sizeIndex == 0) {
            this.menu.addImageGroup(10, 15, userLabels, userImages, 5, userFonts);
         } else if(MainScreen.sizeIndex == 1) {
            this.menu.addImageGroup(5, 5, userLabels, userImages, 5, userFonts);
         } else if(MainScreen.sizeIndex == 2) {
            this.menu.addImageGroup(5, 5, userLabels, userImages, 5, userFonts);
         }

         // previous / next page entries
         String[] pageLabels = new String[]{StringTable.get(17, 1), StringTable.get(17, 2)};
         String[] pageFonts = new String[pageLabels.length];
         int[] pageModes = new int[pageLabels.length];

         for(int i = 0; i < pageFonts.length; ++i) {
            pageFonts[i] = MainScreen.smallFontName;
         }

         // Modes 26 and 27 mark the previous and next rows, which handleCommand finds as the last
         // two rows.
         pageModes[0] = 26;
         pageModes[1] = 27;
         if(MainScreen.sizeIndex == 0) {
            this.menu.addValueGroup(10, 15, pageLabels, pageModes, 5, pageFonts);
         } else if(MainScreen.sizeIndex == 1) {
            this.menu.addValueGroup(5, 5, pageLabels, pageModes, 5, pageFonts);
         } else if(MainScreen.sizeIndex == 2) {
            this.menu.addValueGroup(5, 5, pageLabels, pageModes, 5, pageFonts);
         }
      }

      // menuReady is set last, so render paints only a completed list.
      MainScreen.setFooterText(StringTable.get(21, 36));
      this.menuReady = true;
   }

   /**
    * Opens the contacts list at offset 0 for update in select mode, using the "8" request with
    * page size, then offset.
    */
   private void openContacts() {
      this.state = 2;
      this.pageOffset = 0;
      this.contactsMode = true;
      this.finished = false;
      this.handleUsersReply(new String[]{"8", pageSize + "", this.pageOffset + ""});
   }
   /**
    * menuReady marks the current menu as built and usable. Clearing it makes init rebuild the main
    * menu.
    */
   public boolean menuReady;
   /**
    * Set by onKey for key 4096 in state 0. update's loop then ends and sets MainScreen.goBack.
    */
   public boolean backRequested;
   /**
    * Set by onKey for key 8192 in state 0. update's loop then ends and sets MainScreen.goForward.
    */
   public boolean okRequested;
   /**
    * Last key from onKey. handleCommand forwards it to the menu, uses a nonzero value to refresh
    * the footer, then resets it to 0.
    */
   public int pendingKey;
   /**
    * Replaced entirely by init, buildUserList and the state 2 contact branch. handleCommand reads
    * cursor and markedCursor from it, where a markedCursor of -1 means no row is chosen.
    */
   public OptionList menu;
   /**
    * 0 is the main menu, 1 the search form, 2 the user and contact list, and 3 the actions for one
    * contact.
    */
   public int state;
   /**
    * The search fields are copied from the form when a row is marked in state 1 and reused for the
    * "6" requests that page through results.
    */
   public String firstName;
   public String lastName;
   public String phone;
   public String email;
   public String city;
   public String ageFrom;
   public String ageTo;
   public String nickname;

   /**
    * With menuReady false this builds the main menu and enters state 0. In state 1 it builds the
    * search form and clears all search fields.
    */
   public final void init() {
      if(!this.menuReady) {
         this.state = 0;
         // Row 0 opens the contacts list and row 1 the search form. handleCommand treats the last
         // row as a request for counts.
         String[] labels = new String[]{StringTable.get(2, 0), StringTable.get(2, 1)};
         int[] modes = new int[]{32, 33};
         String[] fonts = new String[labels.length];

         for(int i = 0; i < modes.length; ++i) {
            fonts[i] = MainScreen.largeFontName;
         }

         this.menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
         if(MainScreen.sizeIndex == 0) {
            this.menu.addValueGroup(10, 0, labels, modes, 5, fonts);
         } else if(MainScreen.sizeIndex == 1) {
            this.menu.addValueGroup(5, 0, labels, modes, 5, fonts);
         } else if(MainScreen.sizeIndex == 2) {
            this.menu.addValueGroup(5, 0, labels, modes, 5, fonts);
         }

         MainScreen.setFooterText(StringTable.get(21, 30));
         String[] hintLines = new String[]{StringTable.get(6, 7)};
         String[] hintFonts = new String[hintLines.length];

         for(int i = 0; i < hintFonts.length; ++i) {
            hintFonts[i] = MainScreen.smallFontName;
         }

         if(MainScreen.sizeIndex == 0) {
            this.menu.addWrappedGroup(15, hintLines, 5, hintFonts);
         } else if(MainScreen.sizeIndex == 1) {
            this.menu.addWrappedGroup(5, hintLines, 0, hintFonts);
         } else if(MainScreen.sizeIndex == 2) {
            this.menu.addWrappedGroup(5, hintLines, 0, hintFonts);
         }

         // showCountMessage needs the group just added. The resets that follow drop the counts
         // last fetched, and setting selectMode to false ends any select session.
         this.showCountMessage();
         this.totalCount = 0;
         this.contactCount = 0;
         this.listType = 0;
         selectMode = false;
         this.menuReady = true;
         this.menu.updateVisibleRange();
         MainScreen.setHeaderText(StringTable.get(0, 4));
      } else if(this.state == 1) {
         if(MainScreen.sizeIndex == 0) {
            // The form list runs to rowBounds[14] with a margin inside each bound, 10 for
            // sizeIndex 0 and 3 otherwise.
            this.menu = new OptionList(MainScreen.rowBounds[3] + 10, MainScreen.rowBounds[14] - 10);
         } else if(MainScreen.sizeIndex == 1) {
            this.menu = new OptionList(MainScreen.rowBounds[3] + 3, MainScreen.rowBounds[14] - 3);
         } else if(MainScreen.sizeIndex == 2) {
            this.menu = new OptionList(MainScreen.rowBounds[3] + 3, MainScreen.rowBounds[14] - 3);
         }

         String[] backLabels = new String[]{StringTable.get(6, 0)};
         int[] backModes = new int[backLabels.length];
         String[] backFonts = new String[backLabels.length];

         for(int i = 0; i < backModes.length; ++i) {
            backModes[i] = 28;
            backFonts[i] = MainScreen.smallFontName;
         }

         if(MainScreen.sizeIndex == 0) {
            this.menu.addValueGroup(10, 0, backLabels, backModes, 5, backFonts);
         } else if(MainScreen.sizeIndex == 1) {
            this.menu.addValueGroup(5, 0, backLabels, backModes, 5, backFonts);
         } else if(MainScreen.sizeIndex == 2) {
            this.menu.addValueGroup(5, 0, backLabels, backModes, 5, backFonts);
         }

         // Eight labelled text rows form group 1, all starting empty. handleCommand reads them
         // back as rows 0 to 7.
         String[] fieldLabels = new String[]{StringTable.get(15, 0), StringTable.get(15, 1), StringTable.get(15, 2), StringTable.get(15, 3), StringTable.get(15, 4), StringTable.get(15, 5), StringTable.get(15, 6), StringTable.get(15, 7)};
         String[] fieldValues = new String[fieldLabels.length];

         for(int i = 0; i < fieldValues.length; ++i) {
            fieldValues[i] = "";
         }

         String[] fieldFonts = new String[fieldValues.length];
         int[] fieldModes = new int[fieldValues.length];

         for(int i = 0; i < fieldFonts.length; ++i) {
            fieldFonts[i] = MainScreen.smallFontName;
            fieldModes[i] = OptionList.MODE_CYCLE;
         }

         // the last two fields take numbers only
         fieldModes[fieldModes.length - 1] = OptionList.MODE_DIGIT;
         fieldModes[fieldModes.length - 2] = OptionList.MODE_DIGIT;
         // Maximum lengths follow the label order. The two age fields take at most three
         // characters each.
         int[] maxLengths = new int[]{15, 20, 50, 40, 20, 20, 3, 3};
         if(MainScreen.sizeIndex == 0) {
            this.menu.addTextGroup(10, 4, fieldLabels, fieldValues, 5, 3, fieldFonts, fieldModes, maxLengths);
         } else if(MainScreen.sizeIndex == 1) {
            this.menu.addTextGroup(5, 0, fieldLabels, fieldValues, 0, 3, fieldFonts, fieldModes, maxLengths);
         } else if(MainScreen.sizeIndex == 2) {
            this.menu.addTextGroup(5, 0, fieldLabels, fieldValues, 0, 3, fieldFonts, fieldModes, maxLengths);
         }

         String[] searchLabels = new String[]{StringTable.get(6, 3)};
         String[] searchFonts = new String[searchLabels.length];

         for(int i = 0; i < searchFonts.length; ++i) {
            searchFonts[i] = MainScreen.smallFontName;
         }

         if(MainScreen.sizeIndex == 0) {
            this.menu.addWrappedGroup(6, searchLabels, 10, searchFonts);
         } else if(MainScreen.sizeIndex == 1) {
            this.menu.addWrappedGroup(3, searchLabels, 10, searchFonts);
         } else if(MainScreen.sizeIndex == 2) {
            this.menu.addWrappedGroup(3, searchLabels, 10, searchFonts);
         }

         // Focus starts on the first text field (group 1, row 0) rather than on the back row.
         this.menu.selGroup = 1;
         this.menu.selRow = 0;
         this.menu.cursor = 1;
         // Because the fields are cleared here, every return to the form starts blank, including
         // the return after an empty result.
         this.firstName = "";
         this.lastName = "";
         this.phone = "";
         this.email = "";
         this.city = "";
         this.nickname = "";
         this.ageFrom = "";
         this.ageTo = "";
      }

      // The footer follows the state left by either branch. Example: with menuReady true in state
      // 2 or 3, init changes nothing at all.
      if(this.state == 0) {
         MainScreen.setFooterText(StringTable.get(21, 30));
      } else if(this.state == 1) {
         MainScreen.setFooterText(StringTable.get(21, 169));
      }

   }

   /**
    * Users per page. It is both the count sent in requests and the step for the previous and next
    * rows.
    */
   private static int pageSize = 5;
   /**
    * Current page from handleUsersReply, with six slots per row of which five are filled.
    */
   private String[][] userRows;
   /**
    * Offset of the first user on the current page, sent as the last request argument.
    */
   private int pageOffset;
   /**
    * True when the list was opened as contacts, using "8" requests, rather than from a search,
    * which uses "6" requests.
    */
   private boolean contactsMode;
   private String[][] contactRows;
   /**
    * Index into contactRows of the contact shown in state 3.
    */
   private int selectedIndex;
   /**
    * Result type from handleContactsReply; only types 2 and 3 carry a count.
    */
   private int listType;
   private int contactCount;
   private int userCount;
   /**
    * Count read with listType 2 or 3, copied into removedCount for type 2 and into addedCount for
    * type 3.
    */
   private int totalCount;
   /**
    * When set before update, the screen opens the contacts list at once and ends when an entry or
    * back is picked, leaving the choice in selectedId and selectedName. init clears it.
    */
   public static boolean selectMode;
   /**
    * Id of the picked entry: -1 for the select-mode contact entry and -99 when the list came back
    * empty.
    */
   public int selectedId;
   public String selectedName;
   /**
    * Ends update's loop in select mode.
    */
   private boolean finished;

   /**
    * Runs once per loop pass. It forwards pendingKey to the menu, refreshes the footer hint for
    * the row under the cursor, then acts on a marked row according to state. Every action branch
    * resets markedCursor to -1 so the action fires once.
    */
   private void handleCommand() {
      if(this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3) {
         if(this.menuReady) {
            this.menu.handleKey(this.pendingKey);
         }
      }

      // Footer hints change only after an actual key. States 0 and 3 index group 21 by the cursor;
      // for example, state 0 with cursor 1 shows entry 21/31.
      if(this.pendingKey != 0) {
         switch(this.state) {
         case 0:
            MainScreen.setFooterText(StringTable.get(21, 30 + this.menu.cursor));
            break;
         case 1:
            // In the form, back shows 21/36, the search row at the end shows 2/1, and the text
            // fields between them show 21/169.
            if(this.menu.cursor == 0) {
               MainScreen.setFooterText(StringTable.get(21, 36));
            } else if(this.menu.cursor < 1 || this.menu.cursor >= this.menu.totalRows - 1) {
               MainScreen.setFooterText(StringTable.get(2, 1));
            } else {
               MainScreen.setFooterText(StringTable.get(21, 169));
            }
            break;
         case 2:
            // These hints follow buildUserList's row order: 36 for back, 73 for the single
            // select-mode contact or 68 for contacts otherwise, 43 and 44 for previous and next,
            // and 69 for users.
            if(this.contactRows != null && this.contactRows.length != 0) {
               if(selectMode) {
                  if(this.menu.cursor == 1) {
                     MainScreen.setFooterText(StringTable.get(21, 73));
                  } else if(this.menu.cursor == 0) {
                     MainScreen.setFooterText(StringTable.get(21, 36));
                  } else if(this.menu.cursor == this.menu.totalRows - 2) {
                     MainScreen.setFooterText(StringTable.get(21, 43));
                  } else if(this.menu.cursor == this.menu.totalRows - 1) {
                     MainScreen.setFooterText(StringTable.get(21, 44));
                  } else {
                     MainScreen.setFooterText(StringTable.get(21, 69));
                  }
               } else if(this.menu.cursor == 0) {
                  MainScreen.setFooterText(StringTable.get(21, 36));
               } else if(this.menu.cursor < 1 + this.contactRows.length) {
                  MainScreen.setFooterText(StringTable.get(21, 68));
               } else if(this.menu.cursor == this.menu.totalRows - 2) {
                  MainScreen.setFooterText(StringTable.get(21, 43));
               } else if(this.menu.cursor == this.menu.totalRows - 1) {
                  MainScreen.setFooterText(StringTable.get(21, 44));
               } else {
                  MainScreen.setFooterText(StringTable.get(21, 69));
               }
            } else if(this.menu.cursor == 0) {
               MainScreen.setFooterText(StringTable.get(21, 36));
            } else if(this.menu.cursor == this.menu.totalRows - 2) {
               MainScreen.setFooterText(StringTable.get(21, 43));
            } else if(this.menu.cursor == this.menu.totalRows - 1) {
               MainScreen.setFooterText(StringTable.get(21, 44));
            } else {
               MainScreen.setFooterText(StringTable.get(21, 69));
            }
            break;
         case 3:
            if(this.menu.cursor >= 0 || this.menu.cursor < this.menu.totalRows) {
               MainScreen.setFooterText(StringTable.get(21, 77 + this.menu.cursor));
            }
            break;
         default:
            break;
         }
      }

      // Actions run only while MainScreen.userId is nonzero; otherwise a marked row just shows
      // entry 26/18 and is cleared.
      if(MainScreen.userId != 0 && this.menu.markedCursor != -1) {
         String[] request;
         switch(this.state) {
         case 0:
            if(this.menu.markedCursor != -1) {
               // Row 0 opens the contacts list at offset 0 and extends the footer path. Row 1
               // switches to state 1, where init builds the search form because menuReady is still
               // true.
               if(this.menu.markedCursor == 0) {
                  this.state = 2;
                  MainScreen.appendFooterPath(StringTable.get(2, 0));
                  this.pageOffset = 0;
                  this.contactsMode = true;
                  request = new String[]{"8", pageSize + "", this.pageOffset + ""};
                  this.handleUsersReply(request);
               } else if(this.menu.markedCursor == 1) {
                  MainScreen.appendFooterPath(StringTable.get(2, 1));
                  this.state = 1;
                  this.contactsMode = false;
                  this.init();
               } else if(this.menu.markedCursor == this.menu.totalRows - 1) {
                  // The last row asks the "Contactos" service for counts. Type 2 stores its count
                  // in removedCount and type 3 stores it in addedCount, and both relabel row 0 the
                  // same way showCountMessage does. Example: type 3 with a count of 1 uses entry
                  // 24/1.
                  this.handleContactsReply(new String[]{"27", "0"});
                  if(this.listType == 2) {
                     if(this.totalCount > 1) {
                        this.menu.setLabel(0, 0, StringTable.get(2, 0) + "~(" + this.totalCount + " " + StringTable.get(24, 5) + ")");
                     } else {
                        this.menu.setLabel(0, 0, StringTable.get(2, 0) + "~(" + this.totalCount + " " + StringTable.get(24, 4) + ")");
                     }

                     removedCount = this.totalCount;
                  } else if(this.listType == 3) {
                     if(this.totalCount > 1) {
                        this.menu.setLabel(0, 0, StringTable.get(2, 0) + "~(" + this.totalCount + " " + StringTable.get(24, 2) + ")");
                     } else {
                        this.menu.setLabel(0, 0, StringTable.get(2, 0) + "~(" + this.totalCount + " " + StringTable.get(24, 1) + ")");
                     }

                     addedCount = this.totalCount;
                  }
               }

               this.menu.markedCursor = -1;
            }
            break;
         case 1:
            if(this.menu.markedCursor != -1) {
               // The form order here (city before email, then nickname) differs from the request
               // order, where nickname comes before email and city.
               this.firstName = this.menu.getText(1, 0);
               this.lastName = this.menu.getText(1, 1);
               this.phone = this.menu.getText(1, 2);
               this.city = this.menu.getText(1, 3);
               this.email = this.menu.getText(1, 4);
               this.nickname = this.menu.getText(1, 5);
               this.ageFrom = this.menu.getText(1, 6);
               this.ageTo = this.menu.getText(1, 7);
               // The last row starts the search. At least one field must be non-blank, and any age
               // given must parse as an int; with both ages, the first must not exceed the second.
               // Example: ages 30 and 25 show entry 26/29 and send nothing, while "3a" shows
               // 26/19.
               if(this.menu.markedCursor == this.menu.totalRows - 1) {
                  if(MainScreen.isBlank(this.firstName) && MainScreen.isBlank(this.lastName) && MainScreen.isBlank(this.phone) && MainScreen.isBlank(this.email) && MainScreen.isBlank(this.city) && MainScreen.isBlank(this.nickname) && MainScreen.isBlank(this.ageFrom) && MainScreen.isBlank(this.ageTo)) {
                     MainScreen.showMessage(StringTable.get(26, 28));
                  } else if(!this.ageFrom.equals("") && !this.ageTo.equals("")) {
                     try {
                        if(Integer.parseInt(this.ageFrom) <= Integer.parseInt(this.ageTo)) {
                           this.pageOffset = 0;
                           // Request positions: "6", first name, last name, phone, nickname, email,
                           // city, age from, age to, page size, offset.
                           this.handleUsersReply(new String[]{"6", this.firstName, this.lastName, this.phone, this.nickname, this.email, this.city, this.ageFrom + "", this.ageTo + "", pageSize + "", this.pageOffset + ""});
                        } else {
                           MainScreen.showMessage(StringTable.get(26, 29));
                        }
                     } catch (NumberFormatException e) {
                        MainScreen.showMessage(StringTable.get(26, 19));
                     }
                  } else if(!this.ageFrom.equals("")) {
                     try {
                        Integer.parseInt(this.ageFrom);
                        this.pageOffset = 0;
                        this.handleUsersReply(new String[]{"6", this.firstName, this.lastName, this.phone, this.nickname, this.email, this.city, this.ageFrom + "", this.ageTo + "", pageSize + "", this.pageOffset + ""});
                     } catch (NumberFormatException e) {
                        MainScreen.showMessage(StringTable.get(26, 19));
                     }
                  } else if(!this.ageTo.equals("")) {
                     try {
                        Integer.parseInt(this.ageTo);
                        this.pageOffset = 0;
                        this.handleUsersReply(new String[]{"6", this.firstName, this.lastName, this.phone, this.nickname, this.email, this.city, this.ageFrom + "", this.ageTo + "", pageSize + "", this.pageOffset + ""});
                     } catch (NumberFormatException e) {
                        MainScreen.showMessage(StringTable.get(26, 19));
                     }
                  } else {
                     this.pageOffset = 0;
                     this.handleUsersReply(new String[]{"6", this.firstName, this.lastName, this.phone, this.nickname, this.email, this.city, this.ageFrom + "", this.ageTo + "", pageSize + "", this.pageOffset + ""});
                  }
               } else if(this.menu.markedCursor == 0 && !selectMode) {
                  MainScreen.trimFooterPath();
                  this.menuReady = false;
                  this.init();
               }

               this.menu.markedCursor = -1;
            }
            break;
         case 2:
            if(this.menu.markedCursor != -1) {
               // Row 0 leaves the list: to the main menu, or in select mode by ending update's
               // loop without setting selectedId.
               if(this.menu.markedCursor == 0) {
                  if(!selectMode) {
                     MainScreen.trimFooterPath();
                     this.menuReady = false;
                     this.init();
                  } else {
                     this.finished = true;
                  }
               } else if(this.contactRows == null || this.contactRows.length <= 0 || this.menu.markedCursor >= 1 + this.contactRows.length) {
                  // user rows follow the back entry and the contact rows
                  if(this.userCount > 0 && this.menu.markedCursor == this.menu.totalRows - 1) {
                     // Next advances by pageSize and requests again in the form the list was
                     // opened with; for example, offset 5 becomes 10. In contacts mode an empty
                     // result makes handleUsersReply step back again.
                     this.pageOffset += pageSize;
                     if(this.contactsMode) {
                        request = new String[]{"8", pageSize + "", this.pageOffset + ""};
                     } else {
                        request = new String[]{"6", this.firstName, this.lastName, this.phone, this.nickname, this.email, this.city, this.ageFrom + "", this.ageTo + "", pageSize + "", this.pageOffset + ""};
                     }

                     this.handleUsersReply(request);
                  } else if(this.userCount > 0 && this.menu.markedCursor == this.menu.totalRows - 2) {
                     // Previous works only past the first page; at offset 0 entry 26/9 is shown
                     // instead.
                     if(this.pageOffset > 0) {
                        this.pageOffset -= pageSize;
                        if(this.pageOffset < 0) {
                           this.pageOffset = 0;
                        }

                        if(this.contactsMode) {
                           request = new String[]{"8", pageSize + "", this.pageOffset + ""};
                        } else {
                           request = new String[]{"6", this.firstName, this.lastName, this.phone, this.nickname, this.email, this.city, this.ageFrom + "", this.ageTo + "", pageSize + "", this.pageOffset + ""};
                        }

                        this.handleUsersReply(request);
                     } else {
                        MainScreen.showMessage(StringTable.get(26, 9));
                     }
                  } else if(!selectMode) {
                     // The user index is the cursor minus the back row and the contact rows, so
                     // with 2 contacts cursor 4 selects userRows[1]. Only rows whose column 2 is
                     // "1" open a profile; others show entry 26/30.
                     if(this.contactRows != null && this.userRows[this.menu.markedCursor - 1 - this.contactRows.length][2].equals("1")) {
                        try {
                           // active is false while the profile runs, and exceptions from the
                           // profile are ignored.
                           this.active = false;
                           ProfileScreen profile = new ProfileScreen();
                           profile.openProfile(Integer.parseInt(this.userRows[this.menu.markedCursor - 1 - this.contactRows.length][0]), this.userRows[this.menu.markedCursor - 1 - this.contactRows.length][1], this.contactsMode);
                           profile.run();
                           this.active = true;
                        } catch (Exception e) {
                        }

                        // After the profile returns, the same page is requested again.
                        if(this.contactsMode) {
                           request = new String[]{"8", pageSize + "", this.pageOffset + ""};
                        } else {
                           request = new String[]{"6", this.firstName, this.lastName, this.phone, this.nickname, this.email, this.city, this.ageFrom + "", this.ageTo + "", pageSize + "", this.pageOffset + ""};
                        }

                        this.handleUsersReply(request);
                     } else if(this.contactRows == null && this.userRows[this.menu.markedCursor - 1][2].equals("1")) {
                        try {
                           this.active = false;
                           ProfileScreen profile = new ProfileScreen();
                           profile.openProfile(Integer.parseInt(this.userRows[this.menu.markedCursor - 1][0]), this.userRows[this.menu.markedCursor - 1][1], this.contactsMode);
                           profile.run();
                           this.active = true;
                        } catch (Exception e) {
                        }

                        if(this.contactsMode) {
                           request = new String[]{"8", pageSize + "", this.pageOffset + ""};
                        } else {
                           request = new String[]{"6", this.firstName, this.lastName, this.phone, this.nickname, this.email, this.city, this.ageFrom + "", this.ageTo + "", pageSize + "", this.pageOffset + ""};
                        }

                        this.handleUsersReply(request);
                     } else {
                        MainScreen.showMessage(StringTable.get(26, 30));
                     }
                  } else {
                     // A user picked in select mode fills selectedId and selectedName from columns
                     // 0 and 1, then ends the loop.
                     if(this.contactRows != null) {
                        selectedId = Integer.parseInt(this.userRows[this.menu.markedCursor - 1 - this.contactRows.length][0]);
                        selectedName = this.userRows[this.menu.markedCursor - 1 - this.contactRows.length][1];
                     } else {
                        selectedId = Integer.parseInt(this.userRows[this.menu.markedCursor - 1][0]);
                        selectedName = this.userRows[this.menu.markedCursor - 1][1];
                     }

                     this.finished = true;
                  }
               } else if(selectMode) {
                  // Row 1 is contactRows[0], which handleUsersReply builds with id "-1" when users
                  // were returned. Any contact row ends select mode.
                  if(this.menu.markedCursor == 1) {
                     selectedId = Integer.parseInt(this.contactRows[0][0]);
                     selectedName = this.contactRows[0][1];
                  }

                  this.finished = true;
               } else {
                  // A contact row opens state 3. It shows a fixed text row with the contact's name
                  // and its column 2 value, then three action rows at cursors 1 to 3.
                  // selectedIndex is the cursor minus the back row.
                  this.selectedIndex = this.menu.markedCursor - 1;
                  this.menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
                  String[] titleLabels = new String[]{StringTable.get(17, 0) + " " + this.contactRows[this.selectedIndex][1]};
                  String[] titleValues = new String[]{this.contactRows[this.selectedIndex][2]};
                  String[] titleFonts = new String[]{MainScreen.smallFontName};
                  int[] titleModes = new int[]{OptionList.MODE_FIXED};
                  int[] titleLengths = new int[]{0};
                  if(MainScreen.sizeIndex == 0) {
                     this.menu.addTextGroup(10, 0, titleLabels, titleValues, 5, 6, titleFonts, titleModes, titleLengths);
                  } else if(MainScreen.sizeIndex == 1) {
                     this.menu.addTextGroup(5, 0, titleLabels, titleValues, 5, 6, titleFonts, titleModes, titleLengths);
                  } else if(MainScreen.sizeIndex == 2) {
                     this.menu.addTextGroup(5, 0, titleLabels, titleValues, 5, 6, titleFonts, titleModes, titleLengths);
                  }

                  String[] actionLabels = new String[]{StringTable.get(17, 4), StringTable.get(6, 4), StringTable.get(6, 5)};
                  String[] actionFonts = new String[]{MainScreen.smallFontName, MainScreen.smallFontName, MainScreen.smallFontName};
                  if(MainScreen.sizeIndex == 0) {
                     this.menu.addWrappedGroup(10, actionLabels, 5, actionFonts);
                  } else if(MainScreen.sizeIndex == 1) {
                     this.menu.addWrappedGroup(5, actionLabels, 5, actionFonts);
                  } else if(MainScreen.sizeIndex == 2) {
                     this.menu.addWrappedGroup(5, actionLabels, 5, actionFonts);
                  }

                  this.state = 3;
                  MainScreen.setFooterText(StringTable.get(21, 77));
               }

               this.menu.markedCursor = -1;
            }
            break;
         case 3:
            if(this.menu.markedCursor != -1) {
               // Row 1 opens the contact's profile in non-contacts form. Rows 2 and 3 send request
               // "11" with the contact id and "1" or "0".
               switch(this.menu.markedCursor) {
               case 1:
                  try {
                     this.active = false;
                     ProfileScreen profile = new ProfileScreen();
                     profile.openProfile(Integer.parseInt(this.contactRows[this.selectedIndex][0]), this.contactRows[this.selectedIndex][1], false);
                     profile.run();
                     this.active = true;
                  } catch (Exception e) {
                  }
                  break;
               case 2:
               case 3: {
                  if(this.menu.markedCursor == 2) {
                     request = new String[]{"11", this.contactRows[this.selectedIndex][0], "1"};
                  } else {
                     request = new String[]{"11", this.contactRows[this.selectedIndex][0], "0"};
                  }

                  byte[] reply = MainScreen.fetchServerData("Contactos", request);

                  try {
                     ByteArrayInputStream byteStream = new ByteArrayInputStream(reply);
                     DataInputStream in;
                     int result;
                     if((result = (in = new DataInputStream(byteStream)).readInt()) < 0) {
                        MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
                     } else {
                        // A nonnegative result shows 26/31 and increments addedCount for row 2, or
                        // shows 26/32 for row 3. removedCount is decremented in both cases.
                        if(this.menu.markedCursor == 2) {
                           MainScreen.showMessage(StringTable.get(26, 31));
                           ++addedCount;
                        } else {
                           MainScreen.showMessage(StringTable.get(26, 32));
                        }

                        --removedCount;
                     }

                     byteStream.close();
                     in.close();
                  } catch (Exception e) {
                     if(!MainScreen.serverError) {
                        MainScreen.showMessage(StringTable.get(14, 10));
                     }
                  }

                  // Afterwards the contacts list is reloaded at the current offset if it had
                  // users; otherwise the main menu is rebuilt.
                  if(this.userCount > 0) {
                     this.state = 2;
                     this.handleUsersReply(new String[]{"8", pageSize + "", this.pageOffset + ""});
                  } else {
                     this.menuReady = false;
                     this.init();
                  }
                  break;
               }
               default:
                  break;
               }

               this.menu.markedCursor = -1;
            }
            break;
         default:
            break;
         }
      } else if(this.menu.markedCursor != -1) {
         MainScreen.showMessage(StringTable.get(26, 18));
         this.menu.markedCursor = -1;
      }

      // The menu already got the key at the top, and clearing it keeps later passes from repeating
      // the footer update.
      this.pendingKey = 0;
   }

   /**
    * Runs the screen until it exits. In select mode it first opens the contacts list and loops
    * until finished is set. Otherwise it loops while the state is not 0, or while in state 0 with
    * no back or OK request, and stops once MainScreen.finished is set. Each pass clears both
    * request flags, then, while active, handles the pending key, refreshes and pauses with 30.
    */
   public final void update() throws Exception {
      this.active = true;
      this.backRequested = false;
      this.okRequested = false;
      if(selectMode) {
         this.finished = false;
         this.openContacts();
      }

      while(!selectMode && (this.state != 0 || this.state == 0 && !this.backRequested && !this.okRequested) && !MainScreen.finished || selectMode && !this.finished) {
         this.backRequested = false;
         this.okRequested = false;
         if(this.active) {
            this.handleCommand();
            refresh();
            ResourceUtil.pause(30L);
         }
      }

      // Back sets MainScreen.goBack and OK sets MainScreen.goForward. menuReady is then cleared so
      // the next init builds the main menu.
      if(this.backRequested) {
         this.backRequested = false;
         MainScreen.goBack = true;
      } else if(this.okRequested) {
         this.okRequested = false;
         MainScreen.goForward = true;
      }

      this.menuReady = false;
   }

   public final void render(Graphics graphics) throws Exception {
      // The menu is painted only while menuReady marks it as built.
      if(this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3) {
         if(this.menuReady) {
            this.menu.paint(graphics);
         }
      }

   }

   /**
    * In state 0, keys 4096 and 8192 become back and OK requests that end update's loop. In other
    * states, and for all other keys, the key goes into pendingKey for handleCommand. Case 4096
    * falls through to that shared store when the state is not 0.
    */
   public final void onKey(int key) throws Exception {
      switch(key) {
      case 4096:
         if(this.state == 0) {
            this.backRequested = true;
            return;
         }
      case 5:
      case 12288:
      case 16384:
      default:
         this.pendingKey = key;
         break;
      case 8192:
         if(this.state == 0) {
            this.okRequested = true;
            return;
         }

         this.pendingKey = key;
      }

   }

   /**
    * Shared by every instance and kept across visits. showCountMessage and the state 0 count
    * request label row 0 with these counts, giving removedCount priority.
    */
   public static int addedCount;
   public static int removedCount;
}
