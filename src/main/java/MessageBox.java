/*
 * Shows a text message in a box that grows from a small square near the screen centre, stays open,
 * and then closes or shrinks back. update resets the geometry and repeats step, refresh and a 40
 * ms pause until finished is set. step runs a state machine (moving, paused, returning) that
 * changes posX, posY, width and height, and render draws the box from those fields, showing the
 * text only while paused. When the wrapped text is taller than the screen, the constructor turns
 * on scrolling and sizes a scroll thumb, and onKey then moves scrollY and the thumb position that
 * render reads.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox extends Scene {
    
    public String text;
    public long startTime, timeout;
    public boolean repeatable, finished, timedOut;
    public int posX, posY, width, height;
    public static int STATE_MOVING = 0, STATE_RETURNING = 1, STATE_PAUSED = 2,
            STEP = 20;
    public int state;
    public String fontName;
    /**
     * Set only by the constructor, when the wrapped text is taller than the screen; it switches
     * step, render and onKey to the full-screen, scrollable layout.
     */
    private boolean scrolling = false;
    /** Ancho de la barra */
    public static int SCROLL_WIDTH = 4;
    /** Altura del control de scroll */
    private int scrollbarHeight, trackLength, scrollY, scrollOffset, topMargin, bottomY;
    
    /** Se tienen en cuenta los márgenes de 5 píxeles por abajo y 5 por arriba */
    public MessageBox(String _text, boolean _repeatable, long _timeout) {
        text = _text;
        repeatable = _repeatable;
        timeout = _timeout;
        topMargin = 5;
        bottomY = MainCanvas.height - 5;
        trackLength = bottomY - topMargin;
        try {
            fontName = MainScreen.smallFontName;
            StringTable.setFont(fontName);
            int wrappedHeight = StringTable.textHeight(StringTable.wrapText(text,
                    MainCanvas.width - 20));
            if (MainCanvas.height < wrappedHeight) {
                scrolling = true;
                // Posición de la barra de desplazamiento
                scrollY = topMargin;
                // Inicializar la posición de la barra de desplazamiento
                scrollOffset = topMargin;
                // The thumb height is the visible share of the track: (height - 10) squared,
                // divided by the text height plus 5, with the text wrapped narrower to leave room
                // for the bar. A 320-pixel screen and 600-pixel text give 310 * 310 / 605 = 158.
                scrollbarHeight = (MainCanvas.height - 10) * (MainCanvas.height - 10) /
                        (StringTable.textHeight(StringTable.wrapText(text, MainCanvas.width - 
                        20 - (SCROLL_WIDTH + 4))) + 5);
            }
        } catch (Exception e) { }
    }
    
    private void step() {
        // With a zero timeout the timer never fires, so the box waits until onKey sets timedOut.
        if (state == STATE_PAUSED && timeout != 0 &&
                System.currentTimeMillis() > startTime + timeout) {
            timedOut = true;
        }
        if (state == STATE_MOVING) {
            // Horizontal growth comes first: each frame moves the left edge out by STEP and widens
            // the box by twice STEP. It clamps to the full width when scrolling, or to a 10-pixel
            // side margin otherwise. With centerX 120 on a 240-pixel screen, posX goes 115, 95,
            // ..., 15, then -5, which is clamped to 10 with width 220.
            if ((scrolling && posX > 0) || (!scrolling && posX > 10)) {
                posX -= STEP;
                width += STEP << 1;
                if (scrolling) {
                    if (posX <= 0) {
                        posX = 0;
                        width = MainCanvas.width;
                    }
                } else if (posX <= 10) {
                    posX = 10;
                    width = MainCanvas.width - 20;
                }
            } else {
                // Vertical growth follows once the width is final. A scrolling box grows until it
                // fills the screen; otherwise it grows until its height covers the text wrapped to
                // the current width, with no clamp on posY. Reaching either limit starts the pause
                // timer.
                try {
                    if (scrolling) {
                        if (posY <= 0) {
                            posY = 0;
                            height = MainCanvas.height;
                            state = STATE_PAUSED;
                            startTime = System.currentTimeMillis();
                        } else {
                            posY -= STEP;
                            height += STEP << 1;
                        }
                    } else if (height < StringTable.textHeight(StringTable.wrapText(
                            text,
                            width - 20))) {
                        posY -= STEP;
                        height += STEP << 1;
                    } else {
                        state = STATE_PAUSED;
                        startTime = System.currentTimeMillis();
                    }
                } catch (Exception e) { }
            }
        }
        // Shrinking reverses the opening order: height first, until posY is back at centerY - 10,
        // then width, until posX reaches centerX - 10, which ends the loop in update.
        if (state == STATE_RETURNING) {
            if (posY < MainCanvas.centerY - 10) {
                posY += STEP;
                height -= STEP << 1;
                if (posY >= MainCanvas.centerY - 10) {
                    posY = MainCanvas.centerY - 10;
                }
            } else if (posX < MainCanvas.centerX - 10) {
                posX += STEP;
                width -= STEP << 1;
                if (posX >= MainCanvas.centerX - 10) {
                    posX = MainCanvas.centerX - 10;
                }
            } else {
                finished = true;
            }
        }
        // timedOut is cleared only here, so if action 5 arrives before the box opens, the box acts
        // on it as soon as it pauses.
        if (state == STATE_PAUSED && timedOut) {
            timedOut = false;
            if (!repeatable) {
                finished = true;
                return;
            } else state = STATE_RETURNING;
        }
    }

    public final void init() throws Exception {
        
    }

    public final void update() throws Exception {
        active = true;
        finished = false;
        state = STATE_MOVING;
        // Each call restarts the animation from a 10 by 10 box, so the same instance can be shown
        // again.
        posX = MainCanvas.centerX - 5;
        posY = MainCanvas.centerY - 5;
        width = 10;
        height = 10;
        while (!finished) {
            step();
            refresh();
            // Reducir la carga del procesador
            ResourceUtil.pause(40);
        }
    }

    /** Pintar las capas */
    public final void render(Graphics g) {
        // Utilizar la fuente predeterminada
        try {
            StringTable.setFont(fontName);
            // Dibujar el fondo
            g.setColor(MainScreen.colorLoading);
            // Diagonal lines every 2 pixels, each from the top edge to the left edge, shade the
            // screen. i runs up to width + height so the lines reach the bottom-right corner.
            for (int i = 0; i < MainCanvas.width + MainCanvas.height; i += 2)
                g.drawLine(i, 0, 0, i);
            g.setColor(MainScreen.colorHighlight);
            g.fillRoundRect(posX, posY, width, height, 10, 10);
            // Establecer el color de trazo para el borde
            g.setColor(MainScreen.colorLine);
            g.drawRoundRect(posX, posY, width, height, 10, 10);
            // El texto solo se pinta cuando la ventana está abierta
            if (state != STATE_PAUSED) return;
            
            // The text starts at scrollY and can run past the screen. The top and bottom 5-pixel
            // bands are painted over it afterwards to keep the margins clear.
            if (scrolling) {
                StringTable.drawText(g, MainCanvas.centerX - (SCROLL_WIDTH + 4),
                        scrollY, Graphics.HCENTER, StringTable.wrapText(text, width - 20 -
                        (SCROLL_WIDTH + 4) ) );
                // Borrar el fondo de los márgenes: margen superior
                g.setColor(MainScreen.colorHighlight);
                g.fillRoundRect(0, 0, width, topMargin, 10, 10);
                // Borrar el fondo de los márgenes: margen inferior
                g.setColor(MainScreen.colorHighlight);
                g.fillRoundRect(0, bottomY, width, 5, 10, 10);

                // Pintar el control de scroll
                int offset = scrollOffset;
                // Borrar la barra de deslizamiento anterior
                g.setColor(MainScreen.colorHighlight);
                g.fillRect(MainCanvas.width - SCROLL_WIDTH, topMargin + 1,
                        SCROLL_WIDTH - 1, trackLength - 2);
                // Pintar el fondo de la barra de scroll
                g.setColor(MainScreen.colorLoading);
                g.fillRect(MainCanvas.width - 2 - (MainScreen.upImage.getWidth() >> 1) -
                        (SCROLL_WIDTH >> 1), topMargin, SCROLL_WIDTH, trackLength);
                // Dibujar el control de scroll
                g.setColor(MainScreen.colorNormal);
                // The thumb is twice the bar width and centred on the track. It sits scrollOffset
                // pixels below the top margin.
                g.fillRect(MainCanvas.width - 2 - (MainScreen.upImage.getWidth() >> 1) -
                        SCROLL_WIDTH, topMargin + offset, SCROLL_WIDTH << 1, scrollbarHeight);
                // Pintar las flechas de scroll
                g.drawImage(MainScreen.upImage, MainCanvas.width - 2, topMargin,
                        Graphics.RIGHT | Graphics.TOP);
                g.drawImage(MainScreen.downImage, MainCanvas.width - 2, bottomY,
                        Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                StringTable.drawText(g, MainCanvas.centerX, MainCanvas.centerY,
                        Graphics.HCENTER | Graphics.VCENTER,
                        StringTable.wrapText(text, width - 20) );
            }
        } catch (Exception e) { }
    }

    /** Captura de teclas */
    public final void onKey(int action) {
        switch (action) {
            case 12288:
                try {
                    // scrollY starts at the top margin and changes only in steps of 10, so this
                    // stops once the text is back at 5 pixels from the top.
                    if (scrollY < 0) {
                        scrollY += 10;
                    }
                } catch (Exception e) { }
                break;
            case 16384:
                try {
                    // Scrolls text up 10 pixels only while its bottom, wrapped as render draws
                    // it, still lies below 5 pixels from the screen bottom.
                    if (scrollY + StringTable.textHeight(StringTable.wrapText(
                            text,
                            width - 20 - (SCROLL_WIDTH + 4) ) ) >
                            MainCanvas.height - 5) {
                                scrollY -= 10;
                    }
                } catch (Exception e) { }
                break;
            // Sets the flag that step checks while paused, so the box closes or returns without
            // waiting for the timeout.
            case 5:
                timedOut = true;
                break;
        }
        // The thumb follows the text: each scrolled pixel moves it by the shown part of a pixel.
        scrollOffset = topMargin + (topMargin - scrollY) * scrollbarHeight / trackLength;
    }

}
