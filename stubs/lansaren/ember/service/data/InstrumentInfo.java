// Stand-in for the maker's ember security metadata InstrumentInfo.
package lansaren.ember.service.data;

import lansaren.ember.message.smd.InstrumentType;

public class InstrumentInfo {

    private InstrumentType instrumentType;

    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(final InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }
}
