/*
 * Collects the add-protected-database settings from a parsed command into fields, once, in the
 * constructor, and serves them through the UserDefinedInput getters. Most values are copied
 * straight from options, but several are derived. The endpoint comes from either -endpoint or
 * -region, and the compartment falls back to the tenancy in global metadata. The protection policy
 * is taken by ID, found by name, or chosen as the default with the shortest retention. The
 * password is read from a wallet. Constructor order matters because policy resolution uses the
 * endpoint and compartment that are already set.
 */
package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import com.oracle.bmc.recovery.model.ProtectionPolicySummary;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnetInput;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.dbtools.extension.rcv.oci.OCIUtils;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.security.pki.OracleWallet;

/**
 * Holds the protected database input given on the command line.
 */
public class CommandLineInput implements UserDefinedInput {
    /**
     * Command line parameters input by user
     */
    private ParsedCommand command;
    private String endpoint;
    private String displayName;
    private String compartmentId;
    private List<RecoveryServiceSubnetInput> recoverySubnets = new ArrayList<>();
    private String sbtLibrary;
    private String protectionPolicyId;
    /**
     * Secret read from the wallet; null when no wallet option was given.
     */
    private char[] password;
    private Double compressionRatio;
    private Double changeRate;
    private boolean realtimeRedo;
    private boolean dryRun;
    private String wallet;
    private String alias;
    private String databaseId;
    private Map<String, Map<String, Object>> definedTags;

    public CommandLineInput(ParsedCommand command) {
        this.command = command;
        setEndpoint();
        setDisplayName();
        setCompartmentId();
        setRecoveryServiceSubnets();
        setProtectionPolicy();
        setSbtLibrary();
        setWallet();
        setAlias();
        // Works from the command's options, which are the same values just stored in the wallet
        // and alias fields.
        setPassword(getPassword(this.command));
        setCompressionRatio();
        setChangeRate();
        setRealtimeRedo();
        setDryRun();
        setDatabaseId();
        setDefinedTags();
    }

    private void setEndpoint() {
        endpoint = resolveEndpoint(
                command.getOptionValue(RCVOptions.Options.ENDPOINT),
                command.getOptionValue(RCVOptions.Options.REGION)
        );
    }

    /**
     * Resolves the recovery service endpoint from endpoint and region command options.
     *
     * @param endpoint optional endpoint command option
     * @param region optional region command option
     * @return resolved recovery service endpoint
     */
    static String resolveEndpoint(String endpoint, String region) {
        // Both options name the service location, so giving both is rejected; with neither, the
        // result is null.
        if (endpoint != null && region != null) {
            throw new IllegalArgumentException("-region cannot be used together with -endpoint.");
        }
        // A region is mapped to its recovery service endpoint by OCIUtils; otherwise the endpoint
        // option is returned as given.
        return region == null ? endpoint : OCIUtils.getRecoveryServiceEndpoint(region);
    }

    private void setDisplayName() {
        displayName = command.getOptionValue(RCVOptions.Options.NAME);
    }

    private void setSbtLibrary() {
        sbtLibrary = command.getOptionValue(RCVOptions.Options.SBT_LIBRARY);
    }

    /**
     * Sets the compartment id from the command, falling back to the tenancy id.
     */
    private void setCompartmentId() {
        // Global metadata is loaded only when the option is absent, so an explicit compartment
        // never reads it.
        compartmentId = command.getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
        if (compartmentId == null){
            GlobalMetadata gmd = GlobalMetadata.load();
            compartmentId = gmd.getAuthentication().getTenancyId();
            if (compartmentId == null){
                throw new IllegalArgumentException("Please provide the compartment ID of the OCI compartment you want to register the database to." );
            }
        }
    }

    /**
     * Sets recovery service subnets
     */
    private void setRecoveryServiceSubnets() {
        // Each subnet ID becomes one RecoveryServiceSubnetInput, in the given order, with
        // duplicates kept.
        List<String> subnets = command.getOptionValue(RCVOptions.Options.RECOVERY_SERVICE_SUBNETS);
        for (String id : subnets) {
            recoverySubnets.add(RecoveryServiceSubnetInput.builder().recoveryServiceSubnetId(id).build());
        }
    }
    public void setWallet(){
        this.wallet = command.getOptionValue(RCVOptions.Options.WALLET);
    }
    public void setAlias(){
        this.alias = command.getOptionValue(RCVOptions.Options.ALIAS);
    }

    /**
     * @return endpoint
     */
    @Override
    public String getEndpoint() {
            return endpoint;
        }

    /**
     * @return the VPC user password read from the wallet given on the command line, or null without a wallet
     */
    public static char[] getPassword(ParsedCommand command) {
        // With a wallet and an alias, the secret for that alias is returned. With a wallet and no
        // alias, the wallet must hold exactly one entry, whose password is used. Without a wallet,
        // the result is null.
        if ( command.getOptionValue(RCVOptions.Options.WALLET)!= null){
            // User has provided a wallet
            String walletLocation = command.getOptionValue(RCVOptions.Options.WALLET);
            OracleWallet wallet = WalletManager.getWallet(walletLocation);
            if ( command.getOptionValue(RCVOptions.Options.ALIAS) != null){
                // User has provided alias
                String alias = command.getOptionValue(RCVOptions.Options.ALIAS);
                return WalletManager.getSecretForAlias(wallet,alias);

            }
            // User has not provided alias
            HashMap<String,WalletEntry> entries = WalletManager.getWalletEntries(wallet);
            // Zero or several entries without an alias are errors, because no single entry can be
            // chosen.
            if (entries.isEmpty()){
                throw new IllegalArgumentException(String.format("The specified wallet %s is empty. Please store the credentials for the VPC user in this wallet.",walletLocation));
            }
            if ( entries.size() > 1){
                throw new IllegalArgumentException(String.format("The specified wallet %s has multiple entries. Please specify the alias for the vpc user with '-alias <vpc_user_alias>'",walletLocation));
            }
            // Only one entry in the wallet
            Iterator iterator = entries.keySet()
                    .iterator();
            // The size checks above leave exactly one entry, so this branch is always taken and
            // its key selects that entry.
            if (iterator.hasNext()) {
                String id = iterator.next().toString();
                return entries.get(id).getPassword();
            }



        }
        return null;
    }
    public void setPassword(char [] password){
        this.password = password;
    }
    /**
     * Gets protection policy -id if specified, else looks it up by name or gets the default.
     */
    private void setProtectionPolicy() {

        // An explicit ID is used as given, with no lookup against the service.
        protectionPolicyId = command.getOptionValue(RCVOptions.Options.PROTECTION_POLICY_ID);
        String protectionPolicyName = command.getOptionValue(RCVOptions.Options.PROTECTION_POLICY_NAME);

        //Without an id, resolve the policy by name, else take the default with the shortest retention.
        if (protectionPolicyId == null) {
            // Built from the endpoint field, so setEndpoint must have run first; compartmentId
            // from setCompartmentId scopes both lookups.
            RecoveryClientManager recoveryClientManager =
                    new RecoveryClientManager(endpoint, RCVCommandBase.getLogger().getLogger());
            if (protectionPolicyName == null){
                List<ProtectionPolicySummary> protectionPolicies = recoveryClientManager.getDefaultProtectionPolicies(compartmentId);
                if (protectionPolicies.isEmpty()) {
                    throw new IllegalArgumentException("Please provide a protection policy Id.");
                } else {
                    // Sorts ascending by retention days and takes the first: default policies of
                    // 14, 35 and 65 days resolve to the 14-day one.
                    protectionPolicies.sort(Comparator.comparingInt(ProtectionPolicySummary::getBackupRetentionPeriodInDays));
                    protectionPolicyId = protectionPolicies.get(0).getId();
                }
            } else {
                // Strips one leading and one trailing double quote, so "Gold" becomes Gold; inner
                // quotes stay.
                protectionPolicyName = protectionPolicyName.replaceAll("^\"|\"$", "");
                List<String> protectionPolicyOcids = recoveryClientManager.getProtectionPolicyOcids(protectionPolicyName, compartmentId);
                if (protectionPolicyOcids.isEmpty()) {
                    throw (Result.apdMetadataInitException(protectionPolicyName));
                }
                // A name must resolve to exactly one policy; no match and several matches raise
                // different errors.
                if (protectionPolicyOcids.size() != 1) {
                    throw (Result.apdMetadataInit2Exception(protectionPolicyName));
                } else {
                    protectionPolicyId = protectionPolicyOcids.get(0);
                }
            }
        }
    }
    private void setCompressionRatio(){
        compressionRatio = command.getOptionValue(RCVOptions.Options.COMPRESSION_RATIO);
    }

    private void setChangeRate(){
        changeRate = command.getOptionValue(RCVOptions.Options.CHANGE_RATE);
    }
    /** If not specified, defaults to disabled  */
    private void setRealtimeRedo(){
        realtimeRedo = command.isFlagSet(RCVOptions.Options.REALTIME_REDO);
    }
    /** If not specified, defaults to disabled  */
    private void setDryRun(){
        // The validate flag is stored as dryRun, which getDryRun reports.
        dryRun = command.isFlagSet(RCVOptions.Options.VALIDATE);
    }
    private void setDatabaseId(){
        databaseId = command.getOptionValue(RCVOptions.Options.DATABASE_ID);
    }

    private void setDefinedTags() {
        String definedTagsJson = command.getOptionValue(RCVOptions.Options.DEFINED_TAGS);
        definedTags = RecoveryClientManager.parseDefinedTags(definedTagsJson);
    }

    /**
     * @return compartment id
     */
    @Override
    public String getCompartmentId() { return compartmentId; }

    /**
     * @return database display name
     */
    @Override
    public String getDisplayName() { return displayName; }

    /**
     * @return protection policy Id
     */
    @Override
    public String getProtectionPolicy() { return protectionPolicyId; }

    /**
     * @return recovery service subnets
     */
    @Override
    public List<String> getRecoveryServiceSubnets() { return command.getOptionValue(RCVOptions.Options.RECOVERY_SERVICE_SUBNETS); }

    /**
     * @return library location
     */
    @Override
    public String getSbtLibrary() { return sbtLibrary; }

    /**
     * @return compression ratio
     */
    @Override
    public Double getCompressionRatio() { return compressionRatio; }

    /**
     * @return change rate
     */
    @Override
    public Double getChangeRate() { return changeRate; }

    /**
     * @return whether only validation was requested
     */
    @Override
    public boolean getDryRun() { return dryRun; }


    /**
     * Raw wallet and alias options, kept alongside the password read from them.
     */
    public String getAlias() { return alias; }
    public String getWallet() { return wallet; }
    @Override
    public char [] getPassword() { return password; }

    public boolean getRealtimeRedo() { return realtimeRedo; }

    @Override
    public String getDatabaseId() { return databaseId; }

    @Override
    public Map<String, Map<String, Object>> getDefinedTags() { return definedTags; }
}
