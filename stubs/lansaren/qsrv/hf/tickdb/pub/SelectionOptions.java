// Stand-in for the maker's TimeBase SelectionOptions: how a cursor reads.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.TypeLoader;

public class SelectionOptions {

    /** A live cursor keeps waiting for new messages at the end of the streams. */
    public final boolean live;
    public boolean allowLateOutOfOrder;
    /** Null: a stored type is read into the class of that name. */
    public TypeLoader typeLoader;

    /**
     * Unlike TimeBase, this stub drops raw.
     */
    public SelectionOptions(final boolean raw, final boolean live) {
        this.live = live;
    }
}
