/*
 * Draws a list of strings on a filled box sized to the widest string and the total line height,
 * and slides it in from the right edge to the horizontal centre. advanceScroll drives each step.
 * Its first call creates the tween and centres the box vertically; later calls follow the tween
 * and detach from the host once it finishes.
 */
import javax.microedition.lcdui.Font;

public class TextListPanel implements Steppable, Paintable {
    private String[] items;
    int baseWidth;
    int baseHeight;
    int originX;
    int originY;
    private Tween scroller;
    private PanelHost listener;
    private static final ItemCache lruCache = new ItemCache( 10 );

    public TextListPanel( String[] items, PanelHost listener ) {
        this.items = items;
        this.listener = listener;
        Font font = FontProvider.getDefault();
        for( int i=0; i<items.length; i++ ) {
            baseWidth = Math.max( baseWidth, font.stringWidth( items[i] ) );
        }
        baseHeight = items.length * font.getHeight();
    }

    public boolean advanceScroll() {
        if( scroller == null ) {
            int dx = DisplayInfo.getInstance().getWidth(); // full width
            // Example: a display 240 wide and a box 100 wide give osX 70, so the box slides from x
            // 240 to x 70.
            int osX = dx - baseWidth;
            if( osX != 0 )
                osX /= 2;
            scroller = Tween.create( dx, osX, 300 );
            scroller.start();
            originX = dx;
            originY = DisplayInfo.getInstance().getHeight() - baseHeight;
            if ( originY != 0 )
                originY /= 2;
            return true;
        }        
        // Returns false on the step where the tween is finished, after detaching, so the host
        // stops stepping this panel.
        boolean result = scroller.isFinished();
        if( result ) {
            listener.detach( this );
            listener.stopAnimation( this );
        }
        originX = scroller.getValue();
        return !result;
    }

    public void paint(GraphicsWrapper g) {
        g.setColor( 0x7cc7f0 );
        g.fillRect( originX, originY, baseWidth,
                baseHeight );
        g.setColor(0x555555);
        int size = FontProvider.getDefault().getHeight();
        for( int i=0; i<items.length; i++ ) {
            g.drawString( items[i], originX, originY + i*size );
        }
    }

    public void paintStyled(GraphicsWrapper g, PaintStyle style) {
        paint( g );
    }

}
