/*
 * Serves in-memory risk tables filled with random data when the "mockup" profile is active, one
 * table per entry in DESCRIPTORS. The constructor builds each Table once: it generates random key
 * values plus a numeric value column per row, then drops rows whose key values repeat. Reads and
 * updates find a table by comparing the request's projection string with a string built from the
 * descriptor's keys. An update applies its commands to a copy of the rows and stores the copy only
 * if every command succeeds. Both reads and updates hold the table's monitor.
 */
package lansaren.ember.monitor.impl.services.risk;

import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.risk.RiskTableCommandType;
import lansaren.ember.monitor.impl.models.dto.property.PropertyDescriptor;
import lansaren.ember.monitor.impl.models.dto.risk.RiskCommandDto;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableDescriptor;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableDto;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableRowDto;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableUpdateDto;
import lansaren.ember.service.oms.position.Projection;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FakeRiskService implements RiskService {

    /**
     * Value pools that randomValue draws from, one pool per projection key.
     */
    private static final String[] ACCOUNTS = { "Platium", "Gold", "Silver", "Bronze", "Standard" };
    private static final String[] TRADERS = { "fbaggins", "sgamgee", "ptook", "pbrandybuck" };

    private static final String[] SYMBOLS = { "BCHUSD", "BTCUSD", "ETHUSD", "LTCUSD", "XRPUSD", "ETHBTC", "LTCBTC", "LTCETH", "BCHBTC", "BCHETH", "XRPBTC", "XRPETH" };
    private static final String[] EXCHANGES = { "GDAX", "BINANCE", "BITSTAMP", "GEMINI", "BITFINEX", "KRAKEN" };

    /**
     * Three tables: by Symbol; by Account then Symbol; by Trader, Exchange, then Symbol. The key
     * order here sets the column order of the generated rows.
     */
    private static final List<RiskTableDescriptor> DESCRIPTORS = Arrays.asList(
            RiskTableDescriptor.build(ProjectionKey.Symbol),
            RiskTableDescriptor.build(ProjectionKey.Account, ProjectionKey.Symbol),
            RiskTableDescriptor.build(ProjectionKey.Trader, ProjectionKey.Exchange, ProjectionKey.Symbol));

    /**
     * Built once in the constructor at the same indexes as DESCRIPTORS and never replaced, so each
     * table's state lives as long as the service.
     */
    private final Table[] tables;

    // CONSTRUCTORS:

    public FakeRiskService() {
        Table[] tables = new Table[DESCRIPTORS.size()];

        for (int i = 0; i < DESCRIPTORS.size(); i++) {
            RiskTableDescriptor descriptor = DESCRIPTORS.get(i);
            tables[i] = Table.build(descriptor);
        }

        this.tables = tables;
    }

    // RiskService:

    @Override
    public List<RiskTableDescriptor> getDescriptors() {
        return DESCRIPTORS;
    }

    /**
     * An unknown projection makes findTable throw IllegalArgumentException instead of returning an
     * empty table.
     */
    @Override
    public RiskTableDto getRiskTable(String projectionString) {
        return findTable(projectionString).toDto();
    }

    @Override
    public RiskTableDto updateRiskTable(Principal principal, RiskTableUpdateDto update) {
        // The principal is not used here; only the projection in the update picks the table.
        return findTable(update.getProjection()).update(update);
    }

    // PRIVATE METHODS:

    private Table findTable(String projection) {
        for (Table table : tables) {
            // A null projection never equals a stored string, so it ends in the exception below.
            if (table.projection.equals(projection)) {
                return table;
            }
        }

        throw new IllegalArgumentException("Can't find table by projection: " + projection);
    }

    // INNER CLASSES:

    private static final class Table {

        /**
         * Projection.toString of the descriptor keys, used as the lookup key in findTable.
         */
        private final String projection;
        private final RiskTableDescriptor descriptor;
        /**
         * Each array holds the key values in descriptor key order, then the value column. The list
         * is replaced in place by update, never swapped for another list.
         */
        private final List<String[]> rows;

        public Table(RiskTableDescriptor descriptor, List<String[]> rows) {
            this.projection = new Projection(descriptor.getKeys()).toString();
            this.descriptor = descriptor;
            this.rows = rows;
        }

        // PUBLIC METHODS:

        public synchronized RiskTableDto toDto() {
            // Pairs each slot of a row array with the property at the same index, so row order and
            // property order must line up.
            PropertyDescriptor[] properties = descriptor.getProperties();
            List<RiskTableRowDto> rowDtos = new ArrayList<>();

            for (String[] row : rows) {
                RiskTableRowDto rowDto = new RiskTableRowDto();

                for (int i = 0; i < properties.length; i++) {
                    String key = properties[i].getName();
                    String value = row[i];

                    rowDto.addValue(key, value);
                }

                rowDtos.add(rowDto);
            }

            RiskTableDto dto = new RiskTableDto();
            dto.setProjection(projection);
            dto.setRows(rowDtos);

            return dto;
        }

        public synchronized RiskTableDto update(RiskTableUpdateDto dto) {
            // Works on cloned arrays so that a command throwing midway leaves this.rows untouched.
            // For example, a batch of a valid INSERT followed by a DELETE of a missing row throws,
            // and the INSERT is discarded.
            List<String[]> rows = this.rows.stream().
                    map(row -> row.clone()).
                    collect(Collectors.toList());

            for (RiskCommandDto command : dto.getCommands()) {
                RiskTableCommandType type = command.getType();
                RiskTableRowDto rowDto = command.getRow();

                // Looks in the working copy, so each command sees the earlier commands in the same
                // batch. An INSERT followed by an UPDATE of the same keys succeeds.
                int index = findRow(rows, rowDto);

                switch (type) {
                    case INSERT:
                        if (index >= 0) {
                            throw new IllegalArgumentException("Found duplicate row for insertion");
                        }

                        rows.add(buildRow(rowDto));

                        break;
                    case UPDATE:
                        if (index < 0) {
                            throw new IllegalArgumentException("Can't find row for insertion");
                        }

                        // Removing and re-adding at the same index keeps the updated row in its
                        // position.
                        rows.remove(index);
                        rows.add(index, buildRow(rowDto));

                        break;
                    case DELETE:
                        if (index < 0) {
                            throw new IllegalArgumentException("Can't find row for deletion");
                        }

                        rows.remove(index);

                        break;
                }
            }

            // Commits the batch only after every command has passed its checks.
            this.rows.clear();
            this.rows.addAll(rows);

            // Runs while still holding the monitor; synchronized is reentrant, so this does not
            // block.
            return toDto();
        }

        // PRIVATE METHODS:

        private int findRow(List<String[]> rows, RiskTableRowDto row) {
            // Builds the key prefix from the row map in descriptor key order. A missing key, or a
            // key mapped to null, fails with NullPointerException. The method returns the first
            // row whose leading key columns equal the prefix, or -1.
            ProjectionKey[] projectionKeys = descriptor.getKeys();
            String[] prefix = new String[projectionKeys.length];

            for (int i = 0; i < projectionKeys.length; i++) {
                String key = projectionKeys[i].name();

                String value = Objects.requireNonNull(row.getRow().get(key),
                        "Can't find column by key: " + key);

                prefix[i] = value;
            }

            for (int i = 0; i < rows.size(); i++) {
                String[] candidate = rows.get(i);
                boolean found = match(candidate, prefix, projectionKeys.length);

                if (found)
                    return i;
            }

            return -1;
        }

        private String[] buildRow(RiskTableRowDto rowDto) {
            // Requires the map to have exactly as many entries as there are properties and to
            // contain every property name. A null value is accepted when its key is present. Two
            // entries with one misnamed key pass the size check but fail the name check.
            PropertyDescriptor[] properties = descriptor.getProperties();
            String[] row = new String[properties.length];

            if (properties.length != rowDto.getRow().size())
                throw new IllegalArgumentException("Column count doesn't match");

            for (int i = 0; i < properties.length; i++) {
                String key = properties[i].getName();
                String value = rowDto.getRow().get(key);

                if (value == null && !rowDto.getRow().containsKey(key))
                    throw new IllegalArgumentException("Can't find column by key: " + key);

                row[i] = value;
            }

            return row;
        }

        // PRIVATE STATIC METHODS:

        private static Table build(RiskTableDescriptor descriptor) {
            ProjectionKey[] keys = descriptor.getKeys();
            List<String[]> rows = new ArrayList<>();
            ThreadLocalRandom random = ThreadLocalRandom.current();

            // The upper bound is exclusive, so 3 to 7 rows are generated before deduplication; at
            // least one row always remains.
            final int count = random.nextInt(3, 8);

            for (int i = 0; i < count; i++) {
                final String[] row = new String[keys.length + 1];
                int j = 0;

                for (ProjectionKey key : keys) {
                    String value = randomValue(key, random);
                    row[j++] = value;
                }

                // The value column is a random whole number from 10 to 999, stored as text.
                row[j] = random.nextInt(10, 1000) + "";

                rows.add(row);
            }

            deduplicate(rows, keys);

            return new Table(descriptor, rows);
        }

        private static void deduplicate(List<String[]> rows, ProjectionKey[] keys) {
            // Walks backwards and removes row i if an earlier row has the same key prefix, so the
            // first occurrence survives. Removing at i never shifts rows below i, which the inner
            // loop still reads. For example, key rows [A, B, A] become [A, B].
            for (int i = rows.size() - 1; i >= 0; i--) {
                String[] row = rows.get(i);

                inner:
                for (int j = i - 1; j >= 0; j--) {
                    final String[] candidate = rows.get(j);

                    boolean duplicate = match(row, candidate, keys.length);

                    if (duplicate) {
                        rows.remove(i);
                        break inner;
                    }
                }
            }
        }

        /**
         * Compares only the first prefixLength entries, so the value column is ignored. Uses
         * equals on row's entries, so those entries must be non-null.
         */
        private static boolean match(final String[] row, String[] candidate, final int prefixLength) {
            for (int i = 0; i < prefixLength; i++) {
                if (!row[i].equals(candidate[i]))
                    return false;
            }

            return true;
        }

        private static String randomValue(ProjectionKey key, ThreadLocalRandom random) {
            // Any key other than these four throws, so descriptors must use only these keys.
            switch (key) {
                case Account:
                    return ACCOUNTS[random.nextInt(0, ACCOUNTS.length)];
                case Symbol:
                    return SYMBOLS[random.nextInt(0, SYMBOLS.length)];
                case Trader:
                    return TRADERS[random.nextInt(0, TRADERS.length)];
                case Exchange:
                    return EXCHANGES[random.nextInt(0, EXCHANGES.length)];
                default:
                    throw new IllegalArgumentException();
            }
        }

    }

}
