// Stand-in for the maker's TimeBase stream.
package lansaren.qsrv.hf.tickdb.pub;

public interface DXTickStream {

    TickLoader createLoader();
}
