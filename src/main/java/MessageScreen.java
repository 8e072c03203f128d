/*
 * Runs a messaging screen with four states: 0 is the top menu built by init, 1 is a page of items
 * built by showPage, 2 is the compose form and 3 is a single item built by showItem. onKey stores
 * keys, and update loops processInput and refresh every 30 ms until the screen is left or
 * dismissed. processInput shows a footer hint for the cursor row and then acts on
 * menu.markedCursor, which switches state and rebuilds menu. Each server call sends "Mensajes"
 * with a command code first, then reads a leading int from the reply: positive means success, zero
 * means nothing, and a negative value is an error index. items, offset, userRole and attachmentId
 * are shared across these steps, and the static counts outlive each instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends Scene {
	
	/**
	 * When true, the loop in update runs until dismissed is set, and cancel or send in the form
	 * set dismissed instead of returning to state 0.
	 */
	public boolean modal;
	public boolean dismissed;
	/**
	 * Replaced wholesale by init, showItem, showComposeForm and showPage. processInput always
	 * reads cursor, markedCursor and totalRows from whichever layout is current.
	 */
	public OptionList menu;
	/**
	 * One row of nine strings per fetched record, in the order parseList reads them. [0] is passed
	 * to markRead and deleteMessage, [1] becomes recipientId on a reply, [2] and [4] are shown as
	 * name and text, [5] follows "~" in the list label, [7] is parsed as attachmentId and [8] is
	 * compared with "0".
	 */
	private String[][] items;
	//-- Mensajes
	private int messageCount;
	private int alertCount;
	/**
	 * Index into items of the opened row, which is markedCursor - 1 because list row 0 is the back
	 * row.
	 */
	private int selectedIndex;
	/**
	 * Chooses the send command in the form: 0, -1 or a real id.
	 */
	public int recipientId;
	private String recipientName;
	/**
	 * 0 top menu, 1 list page, 2 compose form, 3 single item. It selects both the footer hints and
	 * the actions in processInput.
	 */
	public int state;
	/**
	 * First row of the current page on the server. It moves in steps of pageSize and is clamped at
	 * 0 when moving back.
	 */
	private int offset;
	/**
	 * Set to 2 or 1 from the top menu and sent as the second argument of command "22". It also
	 * fixes the button layout of showItem, so the same cursor means different actions per role.
	 */
	private int userRole;
	/**
	 * Record count of the last non-empty fetch; showPage shows at most pageSize of them.
	 */
	private int itemCount;
	/**
	 * Non-zero while an item or form has content attached. It adds the last button in showItem,
	 * draws the icon in render and is the last argument of a send.
	 */
	private int attachmentId;
	/**
	 * Rows asked per fetch and the step of offset.
	 */
	private static int pageSize = 4;
	/**
	 * Static so the counts survive re-init and new instances. markRead lowers lastMessageCount,
	 * and a successful send raises lastAlertCount.
	 */
	public static int lastMessageCount;
	public static int lastAlertCount;
	/**
	 * Guards init. Callers clear it first to force a rebuild, and render paints only while it is
	 * true.
	 */
	public boolean initialized;
	/**
	 * Set by onKey only in state 0. Either flag ends the loop in update.
	 */
	public boolean backRequested;
	public boolean okRequested;
	/**
	 * Last key from onKey. processInput consumes it and resets it to 0, so only one key is kept
	 * per pass.
	 */
	public int pendingKey;
	
	/**
	 * Builds the top menu and resets state and selectedIndex. It returns at once if already
	 * initialized, which is why every caller clears initialized before calling.
	 */
	public final void init() throws Exception {
		if (initialized) return;
		modal = false;
		state = 0;
		selectedIndex = 0;
		// The same three group 4 entries are appended to the footer path when rows 0 to 2 are
		// chosen.
		String[] labels = new String[3];
		for (int i = 0; i < labels.length; ++i){
			labels[i] = StringTable.get(4, i);
		}
		// One row type per label, paired by index.
		int[] labelTypes = new int[]{14, 15, 16};
		String[] labelFonts = new String[labels.length];
		for (int i = 0; i < labelTypes.length; ++i)
			labelFonts[i] = MainScreen.largeFontName;
		// The list spans row 3 to row 13, each moved down by half a row height (rowHeight >> 1).
		menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
		// sizeIndex only picks margins; sizes 1 and 2 use the same values here.
		if (MainScreen.sizeIndex == 0)
			menu.addValueGroup(10, 0, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 1)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 2)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		// A fourth row in its own group. processInput treats cursor 3 in state 0 as the count
		// refresh.
		labels = new String[]{StringTable.get(6, 7)};
		labelFonts = new String[labels.length];
		for (int j = 0; j < labelFonts.length; ++j)
			labelFonts[j] = MainScreen.smallFontName;
		if (MainScreen.sizeIndex == 0)
			menu.addWrappedGroup(15, labels, 5, labelFonts);
		else if (MainScreen.sizeIndex == 1)
			menu.addWrappedGroup(5, labels, 5, labelFonts);
		else if (MainScreen.sizeIndex == 2)
			menu.addWrappedGroup(5, labels, 5, labelFonts);
		MainScreen.setFooterText(StringTable.get(21, 11));
		MainScreen.trimFooterPath();
		MainScreen.setHeaderText(StringTable.get(0, 2));
		// Puts the cached counts into rows 1 and 2, so counts fetched earlier show up after any
		// rebuild.
		showCounts();
		initialized = true;
		// Runs after initialized is set, on the finished layout.
		menu.updateVisibleRange();
	}
	
	/**
	 * Three steps per pass: the menu consumes the key, the footer hint follows the cursor, and a
	 * marked row is acted on. Actions need a non-zero MainScreen.userId, and without one a marked
	 * row only gets a notice.
	 */
	private void processInput() {
		if (initialized) menu.handleKey(pendingKey);
		
		// Hints change only on a key, so an idle pass leaves the footer as it is.
		if (pendingKey != 0) {
			switch(state) {
			case 0:
				switch(menu.cursor) {
				case 0:
					MainScreen.setFooterText(StringTable.get(21, 11));
					break;
				case 1:
					MainScreen.setFooterText(StringTable.get(21, 12));
					break;
				case 2:
					MainScreen.setFooterText(StringTable.get(21, 13));
					break;
				case 3:
					MainScreen.setFooterText(StringTable.get(21, 15));
					break;
				}
				break;
			case 1:
				// List layout: row 0 is back, the items follow, then previous at totalRows - 2 and
				// next at totalRows - 1.
				if (menu.cursor == 0) MainScreen.setFooterText(StringTable.get(21, 36));
				else if (menu.cursor == menu.totalRows - 2) MainScreen.setFooterText(StringTable.get(21, 43));
				else if (menu.cursor == menu.totalRows - 1) MainScreen.setFooterText(StringTable.get(21, 44));
				else MainScreen.setFooterText(StringTable.get(21, 45));
				break;
			case 2:
				// Cursor 0 and 1 take entries 36 and 37, cursor 2 takes 169, and cursor 3 and up
				// take 39 + (cursor - 3), so cursor 4 shows entry 40.
				if (menu.cursor >= 0 && menu.cursor <= 1) MainScreen.setFooterText(StringTable.get(21, 36 + menu.cursor));
				else if (menu.cursor == 2) MainScreen.setFooterText(StringTable.get(21, 169));
				else if (menu.cursor >= 3 && menu.cursor <= menu.totalRows) MainScreen.setFooterText(StringTable.get(21, 39 + (menu.cursor - 3) ));
				break;
			case 3:
				// Rows shift with userRole because showItem adds three buttons for roles 2 and 3
				// but one for role 1. The entry-52 button is row 3 for role 1 and row 4 for roles
				// 2 and 3. The attachment button is row 4 or row 6.
				if (menu.cursor == 0) MainScreen.setFooterText(StringTable.get(21, 36));
				else if (menu.cursor == 1) MainScreen.setFooterText(StringTable.get(21, 49));
				else if (menu.cursor == 2) MainScreen.setFooterText(StringTable.get(21, 50));
				else if (menu.cursor == 3 && (userRole == 2 || userRole == 3)) MainScreen.setFooterText(StringTable.get(21, 51));
				else if (menu.cursor == 3 && userRole == 1 || menu.cursor == 4 && (userRole == 2 || userRole == 3)) MainScreen.setFooterText(StringTable.get(21, 52));
				else if (menu.cursor == 5 && (userRole == 2 || userRole == 3)) MainScreen.setFooterText(StringTable.get(21, 53));
				else if (attachmentId > 0 && (menu.cursor == 4 && userRole == 1 || menu.cursor == 6 && (userRole == 2 || userRole == 3))) MainScreen.setFooterText(StringTable.get(21, 54));
				break;
			}
		}
		if (MainScreen.userId != 0) {
		switch (state) {
		case 0:
			// -1 means no row was chosen. Each state resets it after acting so that one choice
			// acts once.
			if (menu.markedCursor != -1) {
				switch (menu.markedCursor) {
				case 0:
				MainScreen.appendFooterPath(StringTable.get(4, 0));
					//-- Mostrar formulario de mensaje nuevo
					showComposeForm("", "");
					state = 2;
					break;
				case 1:
				MainScreen.appendFooterPath(StringTable.get(4, 1));
					// resetPage fetches the first page, and a non-empty reply moves to state 1.
					userRole = 2;
					resetPage();
					break;
				case 2:
				MainScreen.appendFooterPath(StringTable.get(4, 2));
					userRole = 1;
					resetPage();
					break;
					//-- Obtenemos y mostramos el numero de mensajes y de alertas
				case 3:
					// Command "26" replies with two ints, the message count and then the alert
					// count, each negative on error.
					byte[] response = MainScreen.fetchServerData("Mensajes", new String[] {"26"});
					try {
						ByteArrayInputStream bais = new ByteArrayInputStream(response);
						DataInputStream dis = new DataInputStream(bais);
						int messageCount$ = dis.readInt();
						// A value of -3 sets the count to 0 and shows group 14 entry 3.
						if (messageCount$ < 0) {
							messageCount = 0;
							MainScreen.showMessage(StringTable.get(14, Math.abs(messageCount$)));
						} else {
							messageCount = messageCount$;
						}
						lastMessageCount = messageCount;
						// One item uses group 6 entry 9 and more use entry 10, so 5 gives "(5 " +
						// entry 10 + ")". A count of 0 leaves the label as init made it.
						if (messageCount > 0) {
							if (messageCount > 1) {
								menu.setLabel(0, 1, StringTable.get(4, 1)+"~("+messageCount+" "+StringTable.get(6, 10)+")");
							} else {
								menu.setLabel(0, 1, StringTable.get(4, 1)+"~("+messageCount+" "+StringTable.get(6, 9)+")");
							} 
						}
						int alertCount$ = dis.readInt();
						if (alertCount$ < 0) {
							alertCount = 0;
							MainScreen.showMessage(StringTable.get(14, Math.abs(alertCount$)));
						} else {
							alertCount = alertCount$;
						}
						lastAlertCount = alertCount;
						if (alertCount > 0) {
							menu.setLabel(0, 2, StringTable.get(4, 2)+"~("+alertCount+")");
						}
						bais.close();
						dis.close();
					} catch (Exception e) {
						if (!MainScreen.serverError) MainScreen.showMessage(StringTable.get(14, 10));
						//-- Reinicializamos la pantalla
						initialized = false;
						try {
							this.init();
						} catch (Exception e2) {}
					}
					break;
				}
			}
			menu.markedCursor = -1;
			break;
		
		case 1:
			if (menu.markedCursor != -1) {
				// The offset moves forward before the fetch. If that page is empty, parseList
				// moves it back one step, so 4 becomes 8 and then 4 again, and the old page stays
				// on screen.
				if (menu.markedCursor == menu.totalRows - 1) {
					offset += pageSize;
					parseList(new String[]{"22", userRole+"", pageSize+"", offset+"" });
				} else if (menu.markedCursor == menu.totalRows - 2) {
					// At offset 0 there is no earlier page, so only a notice is shown.
					if (offset > 0) {
						offset -= pageSize;
						if (offset < 0) offset = 0;
						parseList(new String[]{"22", userRole+"", pageSize+"", offset+"" });
					} else {
						MainScreen.showMessage(StringTable.get(26, 9));
					}
				} else {
					if (menu.markedCursor == 0) {
						// init sets state back to 0, so returning to the top menu needs nothing
						// more.
						initialized = false;
						try {
							this.init();
						} catch (Exception e2) {}
					} else {
						state = 3;
						// Item rows start at 1, so markedCursor 2 opens items[1].
						selectedIndex = menu.markedCursor - 1;
						// Must be set before showItem, which adds the attachment button only when
						// it is non-zero.
						attachmentId = Integer.parseInt(items[selectedIndex][7]);
						// For role 2 an item whose flag is "0" is sent with command "23" before it
						// is shown.
						if (userRole == 2 && items[selectedIndex][8].equals("0")) {
							markRead(items[selectedIndex][0]);
						}
						showItem(items[selectedIndex][2], items[selectedIndex][4]);
					}
				}
			}
			menu.markedCursor = -1;
			break;
			
		case 2:
			// Rewrites the message label on each pass with the live length, such as "…      12/" +
			// defaultWidth for a 12-character text.
			menu.setLabel(1, 1, StringTable.get(22, 2) + "      " + menu.getText(1, 1).length() + "/" + OptionList.defaultWidth);
			if (menu.markedCursor != -1) {
				// Row 0 cancels the form: non-modal goes back to the top menu and modal just ends
				// the loop.
				if (menu.markedCursor == 0) {
					if (!modal){
						state = 0;
						initialized = false;
						try {
							this.init();
						} catch (Exception e2) {}
					} else {
						dismissed = true;
					}
				} else if (menu.markedCursor == 1) {
					// Cleared while the nested screen runs and restored after, whether run
					// succeeds or fails.
					active = false;
					ContactScreen categories = new ContactScreen();
					// Static flag read by the picker, set before run so it returns a selection.
					ContactScreen.selectMode = true;
					try {
						categories.run();
						// The picker fields are read only after run returns, and the name is
						// written into the recipient field.
						recipientId = categories.selectedId;
						recipientName = categories.selectedName;
						menu.setText(1, 0, recipientName);
					} catch (Exception e) {
						initialized = false;
						try {
							this.init();
						} catch (Exception e2) {}
						// On failure recipientId becomes -1, which selects command "19" on send.
						recipientId = -1;
						recipientName = "";
					}
					active = true;
				} else if (menu.markedCursor == 3) {
					try {
						active = false;
						ContentBrowser contentBrowser = new ContentBrowser();
						// init comes first, then selectionMode and loadContent with the user id,
						// and then run.
						contentBrowser.init();
						contentBrowser.selectionMode = true;
						contentBrowser.loadContent(MainScreen.userId, 1);
						contentBrowser.run();
						// The chosen id is kept in attachmentId and sent as the last argument.
						attachmentId = contentBrowser.resultId;
						active = true;
					} catch (Exception e) {
						// On failure attachmentId keeps its earlier value.
						active = true;
					}
					//-- Boton Enviar
				} else if (menu.markedCursor == 4) {
					// Both fields must be non-blank. If both are blank, only the recipient notice
					// is shown because it is checked first.
					if (!MainScreen.isBlank(menu.getText(1, 0)) && !MainScreen.isBlank(menu.getText(1, 1))) {
						String[] params = null;
						// Every '^' in the text becomes a space before sending.
						String message = menu.getText(1, 1).replace('^', ' ');
						// The command depends on recipientId. 0 sends "20". -1, which is set when the
						// contact picker fails, sends "19" with a "0" argument. Any other value
						// sends "18" with the recipient id.
						if (recipientId == 0) {
							params = new String[] {"20", message, attachmentId+""};
						} else if (recipientId == -1) {
							params = new String[] {"19", "0", message, attachmentId+""};
						} else {
							params = new String[] {"18", recipientId+"", message, attachmentId+""};
						}
						handleSendReply(params);
						// Non-modal returns to state 0 and clears initialized so the init below
						// rebuilds. In the modal branch initialized is left as is, so init
						// rebuilds only if it was already false.
						if (!modal) {
							state = 0;
							initialized = false;
						} else {
							dismissed = true;
						}
						try {
							init();
						} catch (Exception e2) {}
					} else if (MainScreen.isBlank(menu.getText(1, 0))) {
						MainScreen.showMessage(StringTable.get(26, 36));
					} else if (MainScreen.isBlank(menu.getText(1, 1))) {
						MainScreen.showMessage(StringTable.get(26, 37));
					}
				}
			}
			menu.markedCursor = -1;
			break;
						
		case 3:
			//-- Editando un mensaje
			menu.setLabel(1, 1, StringTable.get(22, 2) + "      " + menu.getText(1, 1).length() + "/" + OptionList.defaultWidth);
			if (menu.markedCursor != -1) {
				//-- Volver a la lista
				if (menu.markedCursor == 0) {
					// Back refetches the same page at the current offset, which also picks up
					// changed flags.
					state = 1;
					parseList(new String[]{"22", userRole+"", pageSize+"", offset+"" });
				} else if (menu.markedCursor == 3 && (userRole == 2 || userRole == 3)) {
					state = 2;
					// Replying takes the recipient id from field [1] and fills in the name, so
					// send uses command "18" unless that id is 0 or -1.
					recipientId = Integer.parseInt(items[selectedIndex][1]);
					recipientName = items[selectedIndex][2];
					showComposeForm(items[selectedIndex][2], "");
				} else if (menu.markedCursor == 4 && (userRole == 2 || userRole == 3) || menu.markedCursor == 3 && userRole == 1) {
					state = 2;
					// This branch fills in only the text. The recipient field is empty and
					// recipientId keeps its earlier value.
					showComposeForm("", items[selectedIndex][4]);
				} else if ((attachmentId != 0 && menu.markedCursor == menu.totalRows - 1)) {
					try {
						active = false;
						ContentBrowser contentBrowser = new ContentBrowser();
						contentBrowser.operationBusy = true;
						contentBrowser.openContent(attachmentId);
						contentBrowser.run();
						active = true;
					} catch(Exception e) {
						// If opening fails, the top menu is rebuilt.
						state = 0;
						initialized = false;
						active = true;
						try {
							init();
						} catch (Exception e2) {}
					}
					//-- Eliminar
				} else if (menu.markedCursor == 5) {
					// deleteMessage sends command "21". On success it redraws the old page, and the
					// refetch below replaces it.
					deleteMessage(items[selectedIndex][0]);
					// If the deleted item was the only one in items, the page moves back a step,
					// so offset 8 becomes 4, and 0 stays 0.
					if (items.length == 1) offset -= pageSize;
					if (offset < 0) offset = 0;
					parseList(new String[]{"22", userRole+"", pageSize+"", offset+"" });
				}
				// Unlike the other states, the reset happens only inside the if, where the value
				// is not already -1.
				menu.markedCursor = -1;
			}
			break;
		}	
		} else {
			if (menu.markedCursor != -1) {
				MainScreen.showMessage(StringTable.get(26, 18));
				menu.markedCursor = -1;
			}
		}
		
		pendingKey = 0;
	}
	
	/**
	 * Same labels as the "26" refresh, but from the static counts. Zero counts leave the rows
	 * unchanged.
	 */
	private void showCounts() {
		if (lastMessageCount > 0) {
			if (lastMessageCount > 1) {
				menu.setLabel(0, 1, StringTable.get(4, 1)+"~("+lastMessageCount+" "+StringTable.get(6, 10)+")");
			} else {
				menu.setLabel(0, 1, StringTable.get(4, 1)+"~("+lastMessageCount+" "+StringTable.get(6, 9)+")");
			} 
		}
		if (lastAlertCount > 0) {
			menu.setLabel(0, 2, StringTable.get(4, 2)+"~("+lastAlertCount+")");
		}
	}
	
	/**
	 * Sends a composed message with the given argument list and reports the result through
	 * MainScreen.showMessage.
	 */
	private void handleSendReply(String[] args) {
		byte[] response = MainScreen.fetchServerData("Mensajes", args);
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(response);
			DataInputStream dis = new DataInputStream(bais);
			int result = dis.readInt();
			// With recipientId -1, the result counts unknown receivers, and 0 means success. Each
			// unknown name follows as a UTF string. Otherwise a positive result is success, and 0
			// shows the same notice as an empty list. Negative values are error codes, looked up
			// in string group 14 by absolute value.
			if (recipientId == -1) {
				if (result == 0) {
					MainScreen.showMessage(StringTable.get(26, 21));
					lastAlertCount ++;
				} else if (result > 0) {
					String unknownReceivers = "";
					// Reads one UTF name per unknown receiver, each followed by ", ", so two names
					// give "a, b, " after the notice.
					for (int i = 0; i < result; i++) {
						unknownReceivers += dis.readUTF() + ", ";
					}
					MainScreen.showMessage(StringTable.get(26, 38) + unknownReceivers);
					menu.markedCursor = -1;
				} else {
					//-- Error
					MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
					menu.markedCursor = -1;
				}
			} else {
				if (result > 0) {
					MainScreen.showMessage(StringTable.get(26, 21));
					lastAlertCount ++;
				} else if (result == 0) {
					MainScreen.showMessage(StringTable.get(26, 0));
					menu.markedCursor = -1;
				} else {
					//-- Error
					MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
					menu.markedCursor = -1;
				}
			}
			bais.close();
			dis.close();
		} catch (Exception e) {
			// A null reply always shows the generic notice, while a parse error shows it only if
			// MainScreen.serverError is not set.
			if (response == null || !MainScreen.serverError) MainScreen.showMessage(StringTable.get(14, 10));
			// Clears the text of group 0 rows 0 to totalRows - 3.
			for (int i = 0; i < menu.totalRows - 2; i++) {
				menu.setText(0, i, "");
			}
			menu.markedCursor = -1;
		}
		// attachmentId is cleared after every send, whatever the result.
		attachmentId = 0;
	}
	
	/**
	 * Command "23" for one item id. Success lowers the static message count, so the top menu shows
	 * one fewer after the next init.
	 */
	private void markRead(String messageId) {
		byte[] response = MainScreen.fetchServerData("Mensajes", new String[]{"23", messageId+""});
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(response);
			DataInputStream dis = new DataInputStream(bais);
			int result = dis.readInt();
			if (result > 0) {
				lastMessageCount --;
			} else if (result <= 0) {
				//-- Error
				MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
				menu.markedCursor = -1;
			}
			bais.close();
			dis.close();
		} catch (Exception e) {
			if (response == null || !MainScreen.serverError) MainScreen.showMessage(StringTable.get(14, 10));
		}
	}
	
	/**
	 * Command "21" for one item id. Zero shows the empty notice and a negative value shows the
	 * error entry for its absolute value.
	 */
	private void deleteMessage(String messageId) {
		byte[] response = MainScreen.fetchServerData("Mensajes", new String[]{"21", messageId+""});
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(response);
			DataInputStream dis = new DataInputStream(bais);
			int result = dis.readInt();
			if (result > 0) {
				state = 1;
				showPage(offset);
			} else if (result == 0) {
				MainScreen.showMessage(StringTable.get(26, 0));
				menu.markedCursor = -1;
			} else {
				//-- Error
				MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
				menu.markedCursor = -1;
			}
			bais.close();
			dis.close();
		} catch (Exception e) {
			if (response == null || !MainScreen.serverError) MainScreen.showMessage(StringTable.get(14, 10));
			// Same clean-up as in handleSendReply: group 0 rows up to totalRows - 3 lose their
			// text.
			for (int i = 0; i < menu.totalRows - 2; i++) {
				menu.setText(0, i, "");
			}
			menu.markedCursor = -1;
		}
	}
	
	/**
	 * Builds the single-item view: a back row, two fixed text rows for name and text, then
	 * buttons.
	 */
	private void showItem(String receiver, String message) {
		// Sizes 0 and 1 use the half-row layout of init. Size 2 spans rows 3 to 14 with a 2-pixel
		// inset.
		if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1)
			menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
		else 
			menu = new OptionList(MainScreen.rowBounds[3] + 2, MainScreen.rowBounds[14] - 2);
		String[] labels = new String[]{StringTable.get(6, 0)};
		String[] labelFonts = new String[labels.length];
		int[] labelTypes = new int[]{28};
		for (int i = 0; i < labelFonts.length; ++i){
			labelFonts[i] = MainScreen.smallFontName;
		}
		if (MainScreen.sizeIndex == 0)
			menu.addValueGroup(10, 0, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 1)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 2)
			menu.addValueGroup(5, 0, labels, labelTypes, 2, labelFonts);
		labels = null;
		// Role 2 labels the first field with group 22 entry 0 and role 1 with entry 1. Both use
		// entry 2 for the text.
		if (userRole == 2) {
			labels = new String[]{StringTable.get(22, 0), StringTable.get(22, 2)};
		} else if (userRole == 1) {
			labels = new String[]{StringTable.get(22, 1), StringTable.get(22, 2)};
		}
		String[] fieldLabels = new String[]{receiver, message};
		labelFonts = new String[fieldLabels.length];
		for (int i = 0; i < labelFonts.length; ++i){
			labelFonts[i] = MainScreen.smallFontName;
		}
		labelTypes = new int[]{OptionList.MODE_FIXED, OptionList.MODE_FIXED};
		int [] fieldTypes = new int[fieldLabels.length];
		for (int i = 0; i < fieldTypes.length; ++i){
			// Both fields get type 0 here, while the compose form gives the text field
			// defaultWidth.
			fieldTypes[i] = 0;
		}
		if (MainScreen.sizeIndex == 0)
			menu.addTextGroup(10, 0, labels, fieldLabels, 15, 6, labelFonts, labelTypes, fieldTypes);
		else if (MainScreen.sizeIndex == 1)
			menu.addTextGroup(5, 0, labels, fieldLabels, 15, 6, labelFonts, labelTypes, fieldTypes);
		else if (MainScreen.sizeIndex == 2)
			menu.addTextGroup(3, 0, labels, fieldLabels, 2, 6, labelFonts, labelTypes, fieldTypes);
		//-- Boton
		if (userRole == 2 || userRole == 3) {
			// Roles 2 and 3 get three buttons and roles 0 and 1 get one. The group 19 entry 5
			// button is added last only when attachmentId is non-zero, matching the totalRows - 1
			// check in processInput.
			if (attachmentId == 0) {
				labels = new String[]{StringTable.get(22, 3), StringTable.get(22, 4), StringTable.get(22, 5)};
			} else {
				labels = new String[]{StringTable.get(22, 3), StringTable.get(22, 4), StringTable.get(22, 5), StringTable.get(19, 5)};
			}
			labelFonts = new String[labels.length];
			for (int i = 0; i < labelFonts.length; ++i){
				labelFonts[i] = MainScreen.smallFontName;
			}
		} else if (userRole == 0 || userRole == 1){
			if (attachmentId == 0) {
				labels = new String[]{StringTable.get(22, 4)};
			} else {
				labels = new String[]{StringTable.get(22, 4), StringTable.get(19, 5)};
			}
			labelFonts = new String[labels.length];
			for (int i = 0; i < labelFonts.length; ++i){
				labelFonts[i] = MainScreen.smallFontName;
			}
		}
		if (MainScreen.sizeIndex == 0)
			menu.addWrappedGroup(10, labels, 10, labelFonts);
		else if (MainScreen.sizeIndex == 1)
			menu.addWrappedGroup(5, labels, 10, labelFonts);
		else if (MainScreen.sizeIndex == 2)
			menu.addWrappedGroup(2, labels, 2, labelFonts);
		MainScreen.setFooterText(StringTable.get(21, 36));
	}
	
	/**
	 * Builds the form. Row 0 is back, rows 1 and 2 are recipient and text, and rows 3 and 4 are
	 * the buttons that processInput treats as the content picker and send. It does not set state;
	 * callers set state 2.
	 */
	public final void showComposeForm(String recipient, String text) {
		if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1)
			menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
		else
			menu = new OptionList(MainScreen.rowBounds[3] + 2, MainScreen.rowBounds[14] - 2);
		String[] labels = new String[]{StringTable.get(6, 0)};
		String[] labelFonts = new String[labels.length];
		int[] labelTypes = new int[]{28};
		for (int i = 0; i < labelFonts.length; ++i){
			labelFonts[i] = MainScreen.smallFontName;
		}
		if (MainScreen.sizeIndex == 0)
			menu.addValueGroup(10, 0, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 1)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 2)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		labels = new String[]{StringTable.get(22, 1), StringTable.get(22, 2)};
		String[] fieldLabels = new String[]{recipient, text};
		labelFonts = new String[fieldLabels.length];
		for (int i = 0; i < labelFonts.length; ++i){
			labelFonts[i] = MainScreen.smallFontName;
		}
		labelTypes = new int[]{OptionList.MODE_FIXED, OptionList.MODE_FIXED};
		int [] fieldTypes = new int[fieldLabels.length];
		fieldTypes[0] = 0;
		// The text field gets defaultWidth, the same limit shown after the slash in the live
		// length label.
		fieldTypes[1] = OptionList.defaultWidth;
		if (MainScreen.sizeIndex == 0)
			menu.addTextGroup(10, 0, labels, fieldLabels, 15, 6, labelFonts, labelTypes, fieldTypes);
		else if (MainScreen.sizeIndex == 1)
			menu.addTextGroup(5, 0, labels, fieldLabels, 15, 6, labelFonts, labelTypes, fieldTypes);
		else if (MainScreen.sizeIndex == 2)
			menu.addTextGroup(3, 0, labels, fieldLabels, 5, 6, labelFonts, labelTypes, fieldTypes);
		//-- Boton
		labels = new String[]{StringTable.get(6, 13), StringTable.get(6, 2)};
		labelFonts = new String[labels.length];
		for (int i = 0; i < labelFonts.length; ++i){
			labelFonts[i] = MainScreen.smallFontName;
		}
		if (MainScreen.sizeIndex == 0)
			menu.addWrappedGroup(15, labels, 5, labelFonts);
		else if (MainScreen.sizeIndex == 1)
			menu.addWrappedGroup(5, labels, 5, labelFonts);
		else if (MainScreen.sizeIndex == 2)
			menu.addWrappedGroup(2, labels, 5, labelFonts);
		// A new form starts with attachmentId 0, so no icon and no extra argument unless content is
		// picked.
		attachmentId = 0;
		MainScreen.setFooterText(StringTable.get(21, 36));
	}
	
	/**
	 * Builds the list page from items: the back row, up to pageSize item rows, then previous and
	 * next.
	 */
	private void showPage(int offset) {
		menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
		String[] labels = new String[]{StringTable.get(6, 0)};
		String[] labelFonts = new String[labels.length];
		int[] labelTypes = new int[]{28};
		for (int i = 0; i < labelFonts.length; ++i){
			labelFonts[i] = MainScreen.smallFontName;
		}
		if (MainScreen.sizeIndex == 0)
			menu.addValueGroup(10, 0, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 1)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 2)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		// Stores the parameter in the field, so later fetches and deletes use this page.
		this.offset = offset;
		// Shows min(pageSize, itemCount) rows, so itemCount 6 gives 4 rows, taken from items[0]
		// on.
		labels = new String[Math.min(pageSize, itemCount)];
		labelTypes = new int[labels.length];
		labelFonts = new String[labels.length];
		for (int i = 0; i < labelFonts.length; ++i){
			labelFonts[i] = MainScreen.smallFontName;
			// The row type comes from flag [8] and attachment [7]: flag "0" gives 18 or 20 and any
			// other flag gives 19 or 21, with the higher one when [7] is above 0.
			if (items[i][8].equals("0")) {
				if (Integer.parseInt(items[i][7]) <= 0) labelTypes[i] = 18;
				else labelTypes[i] = 20;
			} else {
				if (Integer.parseInt(items[i][7]) <= 0) labelTypes[i] = 19;
				else labelTypes[i] = 21;
			}
			labels[i] = items[i][2]+"~"+items[i][5];
		}
		if (MainScreen.sizeIndex == 0)
			menu.addValueGroup(10, 0, labels, labelTypes, 10, labelFonts);
		else if (MainScreen.sizeIndex == 1)
			menu.addValueGroup(5, 0, labels, labelTypes, 10, labelFonts);
		else if (MainScreen.sizeIndex == 2)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		// These two rows land at totalRows - 2 and totalRows - 1, which processInput treats as
		// previous and next.
		labels = new String[]{StringTable.get(17, 1), StringTable.get(17, 2)};
		labelFonts = new String[labels.length];
		labelTypes = new int[labels.length];
		for (int i = 0; i < labelFonts.length; ++i){
			labelFonts[i] = MainScreen.smallFontName;
		}
		labelTypes[0] = 26;
		labelTypes[1] = 27;
		// Only size 0 passes 15 as the second argument for this group.
		if (MainScreen.sizeIndex == 0)
			menu.addValueGroup(10, 15, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 1)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		else if (MainScreen.sizeIndex == 2)
			menu.addValueGroup(5, 0, labels, labelTypes, 5, labelFonts);
		MainScreen.setFooterText(StringTable.get(21, 36));
	}
	
	/**
	 * Jumps to the first page for the current userRole.
	 */
	private void resetPage() {
		offset = 0;
		parseList(new String[]{"22", userRole+"", pageSize+"", offset+"" });
	}
	
	/**
	 * Fetches a page with the given arguments. The reply is a count, then per record an int, an
	 * int, five UTF strings, an int and an int; this order must match the server.
	 */
	private void parseList(String[] args) {
		byte[] response = MainScreen.fetchServerData("Mensajes", args);
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(response);
			DataInputStream dis = new DataInputStream(bais);
			int count = dis.readInt();
			if (count > 0) {
				// items and itemCount are replaced only for a non-empty reply, so an empty page
				// keeps the previous rows.
				items = new String[count][9];
				itemCount = count;
				for (int i = 0; i < count; i++) {
					items[i][0] = dis.readInt()+"";
					items[i][1] = dis.readInt()+"";
					items[i][2] = dis.readUTF();
					items[i][3] = dis.readUTF();
					items[i][4] = dis.readUTF();
					items[i][5] = dis.readUTF();
					items[i][6] = dis.readUTF();
					items[i][7] = dis.readInt()+"";
					items[i][8] = dis.readInt()+"";
				}
				bais.close();
				dis.close();
				// state is set before showPage so the list hints and actions apply at once.
				state = 1;
				showPage(offset);
			} else if (count == 0){
				MainScreen.showMessage(StringTable.get(26, 0));
				// An empty page past the start moves offset back a step and keeps the current
				// screen. At offset 0 it returns to the top menu.
				if (offset > 0) offset -= pageSize;
				else{
					state = 0;
					initialized = false;
					init();
				}
				menu.markedCursor = -1;
			} else {
				//-- Error
				MainScreen.showMessage(StringTable.get(14, Math.abs(count)));
				initialized = false;
				// init can throw here, and the catch below then rebuilds again.
				init();
				menu.markedCursor = -1;
			}
		} catch (Exception e) {
			if (response == null || !MainScreen.serverError) MainScreen.showMessage(StringTable.get(14, 10));
			for (int i = 0; i < menu.totalRows - 2; i++) {
				menu.setText(0, i, "");
			}
			menu.markedCursor = -1;
			// init also sets state 0, so any failure ends on the top menu.
			initialized = false;
			try {
				this.init();
			} catch (Exception e2) {}
		}
	}
	
	/**
	 * Runs the screen until it is left. When not modal, it stops on MainScreen.finished or, in
	 * state 0, on a back or ok request. When modal, it stops only when dismissed is set.
	 */
	public final void update() throws Exception {
		active = true;
		while((state == 0 && !backRequested && !okRequested || state != 0) && !MainScreen.finished && !modal || (modal && !dismissed)){
			// Flags are cleared before each pass. Because the condition is checked first, a flag
			// set during a pass ends the loop at the next check.
			backRequested = false;
			okRequested = false;
			if (active){
				processInput();
				refresh();
				ResourceUtil.pause(30L);
			}
		}
		// Cleared on exit so the next run rebuilds the top menu.
		initialized = false;
		// Back sets goBack and ok sets goForward. A modal dismissal sets neither.
		if (backRequested){
			backRequested = false;
			MainScreen.goBack = true;
			return;
		} else if (okRequested){
			okRequested = false;
			MainScreen.goForward = true;
			return;
		}
	}
	
	/**
	 * Paints menu only once initialized, and then adds the attachment icon.
	 */
	public final void render(Graphics g) throws Exception {
		if ((state == 0 || state == 1 || state == 2 || state == 3) && initialized)
			menu.paint(g);
		// The icon is drawn only in states 2 and 3, with the top of the form visible and attachmentId
		// non-zero.
		if (menu.firstVisible == 0 && attachmentId != 0 && (state == 3 || state == 2)) {
			// The icon sits left of the right edge by the downImage width plus 5, and 5 pixels
			// below row 3.
			MainScreen.iconSet.draw(g, 20, MainCanvas.width - MainScreen.downImage.getWidth() - 5, MainScreen.rowBounds[3] + 5, 24, 0);
		}
	}
	
	/**
	 * Keys are stored for the next processInput pass, and a later key before that pass replaces an
	 * earlier one.
	 */
	public final void onKey(int keyCode) throws Exception {
		switch (keyCode) {
		// These three codes always go to the menu, in state 0 as well.
		case 12288: case 16384: case 5:
			pendingKey = keyCode;
			break;
			
		case 4096:
			// In state 0 this code ends the screen through backRequested. In other states it goes
			// to the menu like any key.
			if (state == 0){
				backRequested = true;
			} else {
				pendingKey = keyCode;
			}
			break;
			
		case 8192:
			// In state 0 this code ends the screen through okRequested, and update then sets
			// goForward.
			if (state == 0){
				okRequested = true;
			} else {
				pendingKey = keyCode;
			}
			break;
			
		default:
			pendingKey = keyCode;
		}
	}
}
