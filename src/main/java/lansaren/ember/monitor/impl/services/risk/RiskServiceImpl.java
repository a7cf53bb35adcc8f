/*
 * Backs the risk tables with the backend's RiskTableObserver. Reads walk observer.visit. An update
 * is turned into a MutableRiskUpdateRequest and sent through BackendService. The caller then
 * blocks for up to five seconds until onUpdateResponse delivers the response with the matching
 * request id, after which the table is re-read. Correlation uses a single id and error slot
 * guarded by correlationLock. sendUpdateRequest is synchronized, so only one update waits at a
 * time. When the backend has no observer, the descriptor list is empty and every table call throws
 * IllegalStateException.
 */
package lansaren.ember.monitor.impl.services.risk;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.StringUtil;
import lansaren.anvil.util.TimeoutException;
import lansaren.ember.backend.RiskTableObserver;
import lansaren.ember.message.risk.MutableRiskCondition;
import lansaren.ember.message.risk.MutableRiskLimit;
import lansaren.ember.message.risk.MutableRiskTableCommand;
import lansaren.ember.message.risk.MutableRiskUpdateRequest;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.risk.RiskCondition;
import lansaren.ember.message.risk.RiskLimit;
import lansaren.ember.message.risk.RiskTableCommand;
import lansaren.ember.message.risk.RiskTableCommandType;
import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.monitor.impl.models.dto.property.PropertyDescriptor;
import lansaren.ember.monitor.impl.models.dto.risk.RiskCommandDto;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableDescriptor;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableDto;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableRowDto;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableUpdateDto;
import lansaren.ember.monitor.impl.services.BackendService;
import lansaren.util.collections.CharSequenceToObjectMap;
import lansaren.util.collections.generated.ObjectArrayList;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("default")
public class RiskServiceImpl implements RiskService, RiskTableObserver.Listener {

    /**
     * Stored in nanoseconds because awaitNanos takes and returns nanoseconds.
     */
    private static final long UPDATE_TIMEOUT = TimeUnit.SECONDS.toNanos(5);
    /**
     * Built once, when the class is initialized, with a timestamp, so ids from separate runs of
     * the process differ even if the counter repeats.
     */
    private static final String REQUEST_ID_PREFIX = new AsciiStringBuilder()
            .append("EMBER-MONITOR-")
            .appendTimestamp(System.currentTimeMillis())
            .append(':')
            .toString();

    // CORRELATION:

    private final AsciiStringBuilder correlationId = new AsciiStringBuilder();
    /**
     * The condition belongs to this lock, so the sender and the receiver must both hold the lock
     * around await and signal.
     */
    private final Lock correlationLock = new ReentrantLock();
    private final Condition correlationCondition = correlationLock.newCondition();
    private final List<RiskTableDescriptor> descriptors;
    private final RiskTableObserver observer;
    private final BackendService service;
    /**
     * False only when the backend had no observer; verifyRiskRulesEnabled then rejects table calls
     * before observer or service, which are null, are used.
     */
    private final boolean riskRulesEnabled;

    /**
     * Written by the receiving thread and read, then reset, by the sender, always under
     * correlationLock.
     */
    private String correlationError;
    /**
     * Starts at a random value and is bumped once per request inside the synchronized sender.
     */
    private long correlationIdIncrement = ThreadLocalRandom.current().nextLong();

    // CONSTRUCTORS:

    public RiskServiceImpl(@Autowired BackendService service) {
        RiskTableObserver observer = service.getRiskObserver();

        if (observer == null) {
            this.descriptors = Collections.emptyList();
            this.observer = null;
            this.service = null;
            this.riskRulesEnabled = false;
        } else {
            this.descriptors = createDescriptors(observer);
            this.observer = observer;
            this.service = service;
            this.riskRulesEnabled = true;

            // Registered after every field is assigned, so responses reach onUpdateResponse.
            this.observer.addListener(this);
        }
    }

    // RiskService:

    @Override
    public List<RiskTableDescriptor> getDescriptors() {
        return descriptors;
    }

    @Override
    public RiskTableDto getRiskTable(String projection) {
        verifyRiskRulesEnabled();

        RiskTableDto table = new RiskTableDto();
        table.setProjection(projection);
        table.setRows(new ArrayList<>());

        // The callback's keys give the column names, and each row array is paired with them by
        // index.
        observer.visit(projection, (aProjection, keys, rows) -> {
            for (String[] row : rows) {
                RiskTableRowDto tableRow = new RiskTableRowDto();

                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    String value = row[i];

                    tableRow.addValue(key, value);
                }

                table.getRows().add(tableRow);
            }
        });

        return table;
    }

    @Override
    public RiskTableDto updateRiskTable(Principal principal, RiskTableUpdateDto update) {
        verifyRiskRulesEnabled();

        // Step 1. Find descriptor:

        String projection = update.getProjection();
        // An unknown projection throws here, before any request is built or sent.
        RiskTableDescriptor descriptor = findDescriptor(projection);

        // Step 2. Make request:

        MutableRiskUpdateRequest request = makeRiskUpdateRequest(principal, descriptor, update);

        // Step 3. Send request:

        sendUpdateRequest(request, principal);

        // Step 4. Return table:

        return getRiskTable(projection);
    }

    /**
     * Invoked by the observer for every update response, whichever request it answers.
     */
    public void onUpdateResponse(RiskUpdateResponse response) {
        receiveUpdateResponse(response);
    }

    // PRIVATE METHODS:

    private synchronized void sendUpdateRequest(MutableRiskUpdateRequest request, Principal principal) {
        // The lock is taken before the request is sent. A fast response then waits in
        // receiveUpdateResponse until awaitNanos releases the lock, so its signal cannot arrive
        // before the wait begins and be lost.
        correlationLock.lock();

        try {
            final long now = System.currentTimeMillis();

            // For example, if the counter holds 41, the id becomes REQUEST_ID_PREFIX followed by
            // 42.
            correlationId.clear()
                    .append(REQUEST_ID_PREFIX)
                    .append(correlationIdIncrement += 1); // No need for atomics here

            // Set id & timestamp
            request.setTimestamp(now);
            request.setRequestId(correlationId);

            service.updateRiskTable(principal, request);

            // Wait for update:
            final long ns = correlationCondition.awaitNanos(UPDATE_TIMEOUT);

            // awaitNanos returns the time left, so zero or less means five seconds passed without
            // a matching signal.
            if (ns <= 0L)
                throw new TimeoutException("Can't update risk table. Response timeout expired");

            // A non-null message means the backend rejected this request.
            if (correlationError != null) {
                throw new IllegalArgumentException("Can't update risk table due to: " + correlationError);
            }
        } catch (Throwable e) {
            // Checked exceptions, such as an interrupt during the wait, leave the method
            // unchecked.
            LangUtil.rethrowUnchecked(e);
        } finally {
            // Clearing the id makes a late response for this request fail the match in
            // receiveUpdateResponse. Resetting the error keeps it from leaking into the next
            // request.
            correlationId.clear();
            correlationError = null;
            correlationLock.unlock();
        }
    }

    private void receiveUpdateResponse(RiskUpdateResponse response) {
        correlationLock.lock();

        try {
            final CharSequence requestId = response.getRequestId();

            // Responses whose ids do not match the pending request are ignored, which includes
            // every response when no request is pending.
            if (CharSequenceUtil.equals(requestId, correlationId)) {
                // Success clears the error; failure stores the backend's message for the sender to
                // throw.
                correlationError = response.isSuccess() ? null : response.getErrorMessage().toString();
                correlationCondition.signal();
            }
        } finally {
            correlationLock.unlock();
        }
    }

    /**
     * Returns the first descriptor whose matches accepts the projection, so the list order decides
     * between overlapping descriptors.
     */
    private RiskTableDescriptor findDescriptor(String projection) {
        final int size = descriptors.size();

        for (int i = 0; i < size; i++) {
            RiskTableDescriptor descriptor = descriptors.get(i);

            if (descriptor.matches(projection))
                return descriptor;
        }

        throw new IllegalArgumentException("Can't find risk table by projection: " + projection);
    }

    private void verifyRiskRulesEnabled() {
        if (!riskRulesEnabled)
            throw new IllegalStateException("Risk rules are disabled");
    }

    // PRIVATE STATIC METHODS:

    private static List<RiskTableDescriptor> createDescriptors(RiskTableObserver observer) {
        // One descriptor per table definition the observer reports, in the same order.
        return observer.getDefinitions().stream().
                map(RiskTableDescriptor::build).
                collect(Collectors.toList());
    }

    /**
     * The principal's name is recorded as the user who made the change.
     */
    private static MutableRiskUpdateRequest makeRiskUpdateRequest(Principal principal, RiskTableDescriptor descriptor, RiskTableUpdateDto update) {
        ObjectArrayList<RiskTableCommand> commands = makeRiskTableCommands(descriptor, update);
        String projection = update.getProjection();
        String username = principal.getName();

        MutableRiskUpdateRequest request = new MutableRiskUpdateRequest();
        request.setChangedByUserId(username);
        request.setProjection(projection);
        request.setCommands(commands);

        return request;
    }

    private static ObjectArrayList<RiskTableCommand> makeRiskTableCommands(RiskTableDescriptor descriptor, RiskTableUpdateDto update) {
        ObjectArrayList<RiskTableCommand> commands = new ObjectArrayList<>();

        for (RiskCommandDto dto : update.getCommands()) {
            RiskTableCommand command = makeRiskTableCommand(descriptor, dto);
            commands.add(command);
        }

        return commands;
    }

    /**
     * Splits the row by property priority. Condition properties become conditions whose key names
     * a ProjectionKey constant; all other properties become named limits. For example, a condition
     * property Symbol holding " BTCUSD " and a limit property holding "100" give the condition
     * Symbol=BTCUSD (if StringUtil.trim trims like String.trim) and a limit of 100.
     */
    private static RiskTableCommand makeRiskTableCommand(RiskTableDescriptor descriptor, RiskCommandDto dto) {
        final RiskTableCommandType commandType = dto.getType();

        ObjectArrayList<RiskCondition> conditions = new ObjectArrayList<>();
        ObjectArrayList<RiskLimit> limits = new ObjectArrayList<>();

        final PropertyDescriptor[] properties = descriptor.getProperties();
        final CharSequenceToObjectMap<String> row = dto.getRow().getRow();

        // The row must carry exactly one entry per property, no more and no fewer.
        if (properties.length != row.size())
            throw new IllegalArgumentException("Row size: " + row.size() + " doesn't match with descriptor: " + properties.length);

        for (PropertyDescriptor property : properties) {
            final int priority = property.getPriority();
            final String key = property.getName();
            final String value = StringUtil.trim(row.get(key));

            // A key that is present with a null value is allowed here; a key that is absent is
            // rejected.
            if (value == null && !row.containsKey(key))
                throw new IllegalArgumentException("Can't find property: " + key + " in risk command dto");

            if (priority == RiskTableDescriptor.PRIORITY_CONDITION) {
                MutableRiskCondition condition = new MutableRiskCondition();
                // valueOf throws IllegalArgumentException if the property name is not a
                // ProjectionKey constant.
                condition.setProjectionKey(ProjectionKey.valueOf(key));
                condition.setValue(Objects.requireNonNull(value, "Condition value can't be null/empty"));
                conditions.add(condition);
            } else {
                MutableRiskLimit limit = new MutableRiskLimit();
                limit.setName(key);
                // Unlike a condition value, a limit value may be null.
                limit.setValue(value);
                limits.add(limit);
            }
        }

        MutableRiskTableCommand command = new MutableRiskTableCommand();
        command.setCmdType(commandType);
        command.setConditions(conditions);
        command.setLimits(limits);

        return command;
    }

}
