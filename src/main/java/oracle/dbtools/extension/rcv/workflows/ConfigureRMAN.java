/*
 * Sends RMAN configuration values for a protected database to the fleet engine. The builder takes
 * a name/value pair or a map from parsed command options or from callers, checks them, and
 * resolves the database unique name and instance ID. When a connection is given, both come from
 * the connection. For each non-null value, run() first gets an agent ID through an init request,
 * then sends a configure request. By default it first refreshes the stored configuration and
 * wallet. All requests share one engine connection that is opened and closed inside run().
 */
package oracle.dbtools.extension.rcv.workflows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.dbtools.extension.rcv.models.commandengine.ConfigureRequest;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse;
import oracle.dbtools.extension.rcv.models.commandengine.InitRequest;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateConfigurationStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateWalletStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureRMAN extends ProtectedDatabaseWorkflow<Void> {

  private static final String TIME_FORMAT = "HH:mm:ss";
  private String dbUniqueName;
  private Map<String, String> parameters = new HashMap<>();
  private int instanceId = 1;
  private Connection fleetEngineConnection;
  private boolean fetchLatestConfig = true;
  public static boolean REQUIRES_CONNECTION = false;
  private WorkflowLogger logger = getLogger();

  /**
   * Names here are rejected by build(), compared in lower case. Names in neither set are still
   * accepted.
   */
  private static Set<String> nonConfigurableParameters = Set.of(
          "credential_alias",
          "db_version",
          "backup_level_one_database",
          "backup_level_zero_database",
          "node_count",
          "ocpu_per_node",
          "rman_version",
          "wallet_location");

  /**
   * Used only to list the allowed names in the rejection message.
   */
  private static Set<String> configurableParameters = Set.of(
          "archive_log_backup_interval",
          "client_max_channels",
          "compression_algorithm",
          "encryption_algorithm",
          "preferred_backup_db_unique_name",
          "preferred_backup_start_time");

  private ConfigureRMAN(Connection conn, ScriptRunnerContext ctx) {
    super(RCVCommand.SubCommand.CONFIGURE_RMAN, conn, ctx);
  }

  private ConfigureRMAN(String dbUniqueName, ScriptRunnerContext ctx) {
    super(RCVCommand.SubCommand.CONFIGURE_RMAN, dbUniqueName, ctx);
  }


  /**
   * The command constructor leaves the values to build(). The other constructors fill the
   * parameters and, when there is no connection, also the unique name and instance ID directly.
   */
  public static class Builder extends Workflow.Builder<Builder> {
    private ConfigureRMAN configureRMAN;

    public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
      super(command, conn, context);
      if (conn == null) {
        // The cast picks the unique-name constructor, since a bare null would match both private
        // constructors.
        configureRMAN = new ConfigureRMAN((String) null, context);
      }
      else {
        configureRMAN = new ConfigureRMAN(conn, context);
      }

    }

    public Builder(Connection conn, ScriptRunnerContext context, String configName, String configValue) {
      super(conn, context);
      configureRMAN = new ConfigureRMAN(conn, context);
      configureRMAN.parameters.put(configName, configValue);
    }

    public Builder(Connection conn, ScriptRunnerContext context, Map<String, String> parameters) {
      super(conn, context);
      configureRMAN = new ConfigureRMAN(conn, context);
      configureRMAN.parameters = parameters;
    }

    public Builder(String dbUniqueName, int instanceId, Map<String, String> parameters) {
      super(null, null);
      this.configureRMAN = new ConfigureRMAN(dbUniqueName, null);
      this.configureRMAN.dbUniqueName = dbUniqueName;
      this.configureRMAN.parameters = parameters;
      this.configureRMAN.instanceId = instanceId;
    }

    public Builder(String dbUniqueName, int instanceId, String configName, String configValue) {
      super(null, null);
      configureRMAN = new ConfigureRMAN(dbUniqueName, null);
      configureRMAN.dbUniqueName = dbUniqueName;
      configureRMAN.instanceId = instanceId;
      configureRMAN.parameters.put(configName, configValue);
    }

    public Builder fetchLatestConfig(boolean fetch) {
      this.configureRMAN.fetchLatestConfig = fetch;
      return this;
    }

    @Override
    public ConfigureRMAN build() {
      ParsedCommand command = getParsedCommand();

      if (command != null) {
        String name = command.getOptionValue(RCVOptions.Options.CONFIG_NAME);
        String value = command.getOptionValue(RCVOptions.Options.CONFIG_VALUE);

        String dbUniqueName = command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
        if (dbUniqueName != null) {
          // An explicit unique-name option replaces the instance built by the constructor, keeping
          // only its context.
          configureRMAN = new ConfigureRMAN(dbUniqueName, this.configureRMAN.getContext());
          configureRMAN.dbUniqueName = dbUniqueName;
        }
        if (configureRMAN.getDbUniqueName() == null) {
          throw Result.missingOptionException(RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION", RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
        }
        if (name == null || value == null) {
          RCVOptions.Options missing = name == null ? RCVOptions.Options.CONFIG_NAME : RCVOptions.Options.CONFIG_VALUE;
          throw Result.missingOptionException(RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION", missing.getName().toLowerCase()));
        }

        if (nonConfigurableParameters.contains(name.toLowerCase())) {
          throw Result.invalidOptionException(RcvMessages.format("WF_NON_CONFIGURABLE_PARAMETER", name, String.join(", ", configurableParameters)));
        }

        // A start time must match HH:mm:ss exactly and is stored with the zone ID added, so that
        // the raw value below does not overwrite it.
        if (name.equalsIgnoreCase("preferred_backup_start_time")) {

          if (!isValidTimeFormat(value)) {
            throw Result.invalidOptionException(RcvMessages.format("WF_INVALID_PARAMETER_VALUE_1", name, TIME_FORMAT));
          }
          configureRMAN.parameters.put(name, convertTimeToZonedTime(value));
        }
        else if (name.equalsIgnoreCase("lib_ra_location")) {
          if (!Files.exists(Paths.get(value))) {
            throw Result.invalidOptionException(RcvMessages.format("WF_NONEXISTENT_FILE", value));
          }
        }
        // Keeps the zoned start time already stored under the same name. Any other value is stored
        // as given, keyed by the name in its original case.
        if (!configureRMAN.parameters.containsKey(name)) {
          configureRMAN.parameters.put(name, value);
        }
      }

      Connection conn = configureRMAN.getConnection();
      // With a live connection, the unique name and node ID are always read from it and override
      // any value set earlier.
      if (conn != null) {
        configureRMAN.dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
        configureRMAN.instanceId = DatabaseUtils.getNodeId(conn);
      }

      return configureRMAN;

    }

    @Override
    public Builder self() {
      return this;
    }
  }

  @Override
  public Void run() {
    logger.info("Log file: " + logger.getLogFile());
    ProtectedDatabaseCache cache = FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache();
    // Refreshes the stored configuration and wallet before any value is sent. Callers that have
    // just done this can turn it off with fetchLatestConfig(false).
    if(fetchLatestConfig) {
      new UpdateConfigurationStep(dbUniqueName, cache.getOcid(), logger).run();
      new UpdateWalletStep(dbUniqueName, logger).run();
    }
    // The connection is closed once the values are sent, or when one of them fails.
    try (Connection connection = FleetEngine.getEngineConnection(dbUniqueName)) {
      fleetEngineConnection = connection;

      // Null values are skipped. The first failing parameter throws out of the loop, so later ones
      // are not sent.
      for (String name : parameters.keySet()) {
        if (parameters.get(name) != null) {
          updateParameter(name, parameters.get(name));
        }
      }
    }
    catch (SQLException e) {
      // A SQLException from opening or closing the engine connection is only logged, and run()
      // still returns normally.
      logException(e);
    }
    return null;
  }

  /**
   * Each call makes a fresh init request to get the agent ID that the configure request needs. A
   * non-success status or a missing ID stops the update before anything is configured.
   */
  private void updateParameter(String configName, String configValue) {
    FleetEngineResponse<Integer> response;
    try (InitRequest initRequest = new InitRequest.Builder(fleetEngineConnection, dbUniqueName, instanceId, logger.getLogger()).build()) {
      // The init request goes through FleetEngine.retry with a count of 2 instead of a single
      // execute.
      response = FleetEngine.retry(2, initRequest, logger);

      FleetEngineResponse.Status status = response.getStatus();
      if (!status.equals(FleetEngineResponse.Status.SUCCESS)) {
        System.out.println(response.getStatus());
        throw Result.fengServerResponseException(response.getMessage());
      }
      if (response.getData() == null) {
        throw Result.fengServerResponseException(RcvMessages.format("FENG_SERVER_INITIATE_ERROR_MSG"));
      }
    }
    catch (SQLException e) {
      logException(e);
      throw new FleetAgentInternalException(RcvMessages.format("FENG_INIT_CONNECTION_ERROR_MSG"), e);
    }


    // Unboxing here is safe because null data was rejected above.
    int agentId = response.getData();
    try (ConfigureRequest configureRequest = new ConfigureRequest.Builder(fleetEngineConnection, dbUniqueName, agentId, configName, configValue, logger.getLogger()).build()) {
      FleetEngineResponse<Void> configureResponse = configureRequest.execute();
      FleetEngineResponse.Status status = configureResponse.getStatus();
      if (!status.equals(FleetEngineResponse.Status.SUCCESS)) {
        String responseMessage = configureResponse.getMessage();
        // A null server message is shown as an empty string inside the formatted error.
        throw Result.fengServerResponseException(RcvMessages.format("FENG_SERVER_CONFIGURE_ERROR_MSG", configName, status.toString(), responseMessage == null ? "" : responseMessage));
      }
      logger.log(Level.FINE, "Successfully updated config");
    }
    catch (SQLException e) {
      logException(e);
      throw new FleetAgentInternalException(RcvMessages.format("FENG_CONFIGURE_ERROR_MSG"), e);
    }
  }

  /**
   * HH needs two digits, so "7:05:00" fails and "07:05:00" passes. The value is not trimmed before
   * parsing, so surrounding spaces also fail.
   */
  private static boolean isValidTimeFormat(String timestamp) {
    if (timestamp == null || timestamp.trim().isEmpty()) {
      return false;
    }

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TIME_FORMAT);
    try {
      LocalTime.parse(timestamp, formatter);
      return true;
    }
    catch (DateTimeParseException e) {
      return false;
    }
  }

  /**
   * The date is fixed and arbitrary. It is needed only to attach a zone, and only the time and
   * zone ID are printed. Example: "02:30:00" with a system zone of Europe/Paris gives "02:30:00
   * Europe/Paris".
   */
  private static String convertTimeToZonedTime(String timestamp) {

    if (!isValidTimeFormat(timestamp)) {
      return null;
    }
    DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern(TIME_FORMAT);
    LocalTime localTime = LocalTime.parse(timestamp, inputFormatter);
    LocalDate arbitraryDate = LocalDate.of(2025, 1, 1);
    LocalDateTime localDateTime = localTime.atDate(arbitraryDate);
    ZoneId zone = ZoneId.systemDefault();
    ZonedDateTime zonedDateTime = localDateTime.atZone(zone);
    DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("HH:mm:ss VV");

    return zonedDateTime.format(outputFormatter);
  }
}
