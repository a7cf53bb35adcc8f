/*
 * Converts a universal-format market-data package into an L2PackageDto. Header fields are copied
 * first, then each entry becomes zero, one or two L2EntryDto items, kept in the package's order.
 * New and update entries become level changes, a book reset becomes DELETE_FROM at level 0 for one
 * or both sides, and a trade becomes a TRADE item with no level; entries of any other type are
 * dropped. Both public methods share fillL2PackageDto and addL2EntryDto, and the four-argument
 * form also caps how many new bid and ask entries are kept.
 */
package lansaren.ember.monitor.impl.models.converters;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.cwui.dto.L2Action;
import lansaren.cwui.dto.L2EntryDto;
import lansaren.cwui.dto.L2PackageDto;
import lansaren.cwui.dto.L2PackageType;
import lansaren.cwui.dto.Side;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryNewInterface;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;

import java.util.ArrayList;
import java.util.List;

import rtmath.containers.AlphanumericUtils;
import rtmath.containers.CharSequenceUtils;

public class OrderBookConverter {

    /**
     * Only entries implementing L2EntryNewInterface count toward the limits, and only the first
     * limitBids bids and limitAsks asks are kept; a limit of 0 or less means no cap. Updates,
     * resets and trades always pass. With limitBids 2 and new entries bid, bid, bid, ask, the
     * third bid is skipped and the ask is kept while currentAsks is under limitAsks.
     */
    public static L2PackageDto createL2PackageDto(PackageHeaderInfo packageHeader, boolean showExchangeId, int limitBids, int limitAsks) {
        L2PackageDto ret = new L2PackageDto();
        fillL2PackageDto(ret, packageHeader);
        
        int currentBids = 0;
        int currentAsks = 0;
        for (int i = 0; i < packageHeader.getEntries().size(); i++) {
            BaseEntryInfo baseEntryInfo = packageHeader.getEntries().get(i);
            if (baseEntryInfo instanceof L2EntryNewInterface) {
                L2EntryNewInterface l2Entry = (L2EntryNewInterface)baseEntryInfo;

                if  (l2Entry.getSide()  == QuoteSide.BID) {
                    // The counter grows only when an entry is accepted, so once the limit is
                    // reached it stays at the limit.
                    if (limitBids > 0 && currentBids >= limitBids) {
                        continue;
                    }
                    currentBids++;
                }

                if  (l2Entry.getSide()  == QuoteSide.ASK) {
                    if (limitAsks > 0 && currentAsks >= limitAsks) {
                        continue;
                    }
                    currentAsks++;
                }
            }
            addL2EntryDto(ret.getEntries(), baseEntryInfo, showExchangeId);
        }

        return ret;
    }

    /**
     * Copies every entry, with no side limits.
     */
    public static L2PackageDto createL2PackageDto(PackageHeaderInfo packageHeader, boolean showExchangeId) {
        L2PackageDto ret = new L2PackageDto();
        fillL2PackageDto(ret, packageHeader);
        for (int i = 0; i < packageHeader.getEntries().size(); i++) {
            addL2EntryDto(ret.getEntries(), packageHeader.getEntries().get(i), showExchangeId);
        }

        return ret;
    }

    /**
     * Always installs a new empty entries list, which the callers then append to; the sequence
     * number is left unset when the header has none.
     */
    private static void fillL2PackageDto(L2PackageDto l2PackageDto, PackageHeaderInfo packageHeader) {
        l2PackageDto.setTimestamp(packageHeader.getTimeStampMs());
        l2PackageDto.setSecurityId(CharSequenceUtils.toString(packageHeader.getSymbol()));
        l2PackageDto.setType(createL2PackageTypeDto(packageHeader.getPackageType()));
        l2PackageDto.setEntries(new ArrayList<>());

        if (packageHeader.hasSequenceNumber()) {
            l2PackageDto.setSequenceNumber(packageHeader.getSequenceNumber());
        }
    }

    /**
     * Vendor and periodical snapshots both map to a full-refresh snapshot. Null stays null, and
     * any other package type throws IllegalArgumentException, which aborts the whole conversion.
     */
    private static L2PackageType createL2PackageTypeDto(PackageType packageType) {
        if (packageType == null)
            return null;

        switch (packageType) {
            case VENDOR_SNAPSHOT:
            case PERIODICAL_SNAPSHOT:
                return L2PackageType.SNAPSHOT_FULL_REFRESH;
            case INCREMENTAL_UPDATE:
                return L2PackageType.INCREMENTAL_UPDATE;
            default:
                throw new IllegalArgumentException("Unsupported package type: " + packageType);
        }
    }

    /**
     * Appends to ret according to the entry's runtime type, checked in the order written; an entry
     * matching none of the four types adds nothing.
     */
    private static void addL2EntryDto(List<L2EntryDto> ret, BaseEntryInfo entry, boolean showExchangeId) {
        if (entry instanceof L2EntryNewInfo) {
            L2EntryNewInfo l2EntryNewInfo = (L2EntryNewInfo) entry;
            L2EntryDto l2Entry = new L2EntryDto();

            // New entries are always inserts, whatever their level.
            l2Entry.setAction(L2Action.INSERT);
            l2Entry.setLevel(l2EntryNewInfo.getLevel());
            l2Entry.setPriceAsLong(l2EntryNewInfo.getPrice());
            l2Entry.setQuantityAsLong(l2EntryNewInfo.getSize());
            l2Entry.setSide(createSideForL2Entry(l2EntryNewInfo.getSide()));

            if (l2EntryNewInfo.hasNumberOfOrders()) {
                l2Entry.setNumberOfOrders(l2EntryNewInfo.getNumberOfOrders());
            }

            // The exchange id is set to null explicitly when hidden, so the DTO carries no
            // exchange id in that case.
            if (showExchangeId) {
                l2Entry.setExchangeId(AlphanumericUtils.toString(l2EntryNewInfo.getExchangeId()));
            } else {
                l2Entry.setExchangeId(null);
            }

            ret.add(l2Entry);
        } else if (entry instanceof L2EntryUpdateInfo) {
            L2EntryUpdateInfo l2EntryUpdateInfo = (L2EntryUpdateInfo) entry;

            if ((Decimal64Utils.isNull(l2EntryUpdateInfo.getSize()) || Decimal64Utils.isZero(l2EntryUpdateInfo.getSize())) &&
                    l2EntryUpdateInfo.getAction() == BookUpdateAction.DELETE) {
                // removed level case
            }

            L2EntryDto l2Entry = new L2EntryDto();

            // Unlike new entries, the action comes from the update itself, so DELETE updates reach
            // the client as DELETE items that still carry their price and size.
            l2Entry.setAction(createL2ActionDto(l2EntryUpdateInfo.getAction()));
            l2Entry.setLevel(l2EntryUpdateInfo.getLevel());
            l2Entry.setPriceAsLong(l2EntryUpdateInfo.getPrice());
            l2Entry.setQuantityAsLong(l2EntryUpdateInfo.getSize());
            l2Entry.setSide(createSideForL2Entry(l2EntryUpdateInfo.getSide()));

            if (l2EntryUpdateInfo.hasNumberOfOrders()) {
                l2Entry.setNumberOfOrders(l2EntryUpdateInfo.getNumberOfOrders());
            }

            if (showExchangeId) {
                l2Entry.setExchangeId(AlphanumericUtils.toString(l2EntryUpdateInfo.getExchangeId()));
            } else {
                l2Entry.setExchangeId(null);
            }

            ret.add(l2Entry);
        } else if (entry instanceof BookResetEntry) {
            BookResetEntry bookResetEntry = (BookResetEntry) entry;
            // A reset that has a side clears only that side, starting from level 0.
            if (bookResetEntry.getSide() != null) {
                L2EntryDto l2Entry = new L2EntryDto();

                l2Entry.setAction(L2Action.DELETE_FROM);
                l2Entry.setLevel((short) 0);
                l2Entry.setSide(createSideForL2Entry(bookResetEntry.getSide()));

                if (showExchangeId) {
                    l2Entry.setExchangeId(AlphanumericUtils.toString(bookResetEntry.getExchangeId()));
                } else {
                    l2Entry.setExchangeId(null);
                }

                ret.add(l2Entry);
            } else {
                // With no side, both sides are cleared: a BUY item is added first, then a SELL
                // item, both using the same exchange id setting.
                L2EntryDto buyL2Entry = new L2EntryDto();
                buyL2Entry.setAction(L2Action.DELETE_FROM);
                buyL2Entry.setLevel((short) 0);
                buyL2Entry.setSide(Side.BUY);

                if (showExchangeId) {
                    buyL2Entry.setExchangeId(AlphanumericUtils.toString(bookResetEntry.getExchangeId()));
                } else {
                    buyL2Entry.setExchangeId(null);
                }

                ret.add(buyL2Entry);

                L2EntryDto sellL2Entry = new L2EntryDto();
                sellL2Entry.setAction(L2Action.DELETE_FROM);
                sellL2Entry.setLevel((short) 0);
                sellL2Entry.setSide(Side.SELL);

                if (showExchangeId) {
                    sellL2Entry.setExchangeId(AlphanumericUtils.toString(bookResetEntry.getExchangeId()));
                } else {
                    sellL2Entry.setExchangeId(null);
                }

                ret.add(sellL2Entry);
            }
        } else if (entry instanceof TradeEntry) {
            TradeEntry tradeEntry = (TradeEntry) entry;

            L2EntryDto l2Entry = new L2EntryDto();

            l2Entry.setAction(L2Action.TRADE);
            // Trades carry no level, so the level is null.
            l2Entry.setLevel(null);
            l2Entry.setPriceAsLong(tradeEntry.getPrice());
            l2Entry.setQuantityAsLong(tradeEntry.getSize());
            l2Entry.setSide(createSideForL2Entry(tradeEntry.getSide()));

            // The order count is the buyer count plus the seller count, and it is set only when
            // both are present; 3 buyer and 2 seller orders give 5.
            if (tradeEntry.hasBuyerNumberOfOrders() && tradeEntry.hasSellerNumberOfOrders()) {
                l2Entry.setNumberOfOrders(tradeEntry.getBuyerNumberOfOrders() + tradeEntry.getSellerNumberOfOrders());
            }

            if (showExchangeId) {
                l2Entry.setExchangeId(AlphanumericUtils.toString(tradeEntry.getExchangeId()));
            } else {
                l2Entry.setExchangeId(null);
            }

            ret.add(l2Entry);
        }
    }

    /**
     * Maps the book action one to one; null stays null and any other value throws
     * IllegalArgumentException.
     */
    private static L2Action createL2ActionDto(BookUpdateAction action) {
        if (action == null)
            return null;

        switch (action) {
            case INSERT:
                return L2Action.INSERT;
            case UPDATE:
                return L2Action.UPDATE;
            case DELETE:
                return L2Action.DELETE;
            default:
                throw new IllegalArgumentException("Unsupported book update action: " + action);
        }
    }

    /**
     * Bids become BUY and asks become SELL; null stays null and any other side throws.
     */
    private static Side createSideForL2Entry(QuoteSide side) {
        if (side == null)
            return null;

        switch (side) {
            case BID:
                return Side.BUY;
            case ASK:
                return Side.SELL;
            default:
                throw new IllegalArgumentException("Unsupported quote side: " + side);
        }
    }

    /**
     * Used for trades, where the aggressor's BUY or SELL carries over unchanged; null stays null.
     */
    private static Side createSideForL2Entry(AggressorSide side) {
        if (side == null)
            return null;

        switch (side) {
            case BUY:
                return Side.BUY;
            case SELL:
                return Side.SELL;
            default:
                throw new IllegalArgumentException("Unsupported quote side: " + side);
        }
    }
}
