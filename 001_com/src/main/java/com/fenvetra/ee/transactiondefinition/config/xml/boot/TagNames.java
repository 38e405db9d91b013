/*
 * Declares the string constants used as XML element and attribute names, and as condition-type
 * values, in transaction-definition configuration. As interface fields they are implicitly public
 * static final, so an implementing class such as AMatchRuleGenerator can refer to them without
 * qualification. Each value is the literal text that ends up in the XML. Changing a value changes
 * the format, while renaming a constant does not.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.boot;

public interface TagNames
{
    /**
     * Generic element names that are not tied to one section.
     */
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String VALUE = "value";
    public static final String TYPE = "type";
    /**
     * Section names for business transactions. The timestamp and invalid entries are separate tags
     * from the main list.
     */
    public static final String BUSINESS_TRANSACTIONS = "business-transactions";
    public static final String USER_DEFINED_BUSINESS_TRANSACTIONS = "user-defined-business-transactions";
    public static final String BUSINESS_TRANSACTIONS_TIMESTAMP = "business-transactions-timestamp";
    public static final String INVALID_BUSINESS_TRANSACTIONS = "invalid-business-transactions";
    /**
     * AMatchRuleGenerator.toXML writes these header tags in the order enabled, priority, ruleId,
     * excluded for every match rule.
     */
    public static final String ENABLED = "enabled";
    public static final String PRIORITY = "priority";
    /**
     * This value is camelCase, unlike the hyphenated lower-case values around it, and XML names
     * are case-sensitive.
     */
    public static final String RULE_ID = "ruleId";
    public static final String EXCLUDES = "excludes";
    public static final String EXCLUDE = "exclude";
    /**
     * EXCLUDED differs from EXCLUDE and EXCLUDES only by its ending, and the base rule generator
     * writes EXCLUDED.
     */
    public static final String EXCLUDED = "excluded";
    public static final String CUSTOM = "custom";
    public static final String TRANSACTION = "transaction";
    public static final String TRANSACTIONS = "transactions";
    public static final String LOGS = "logs";
    public static final String TRANSACTION_GROUP = "transaction-group";
    public static final String THREAD_TASKS = "thread-tasks";
    public static final String ENTRY_POINT_TYPE = "entry-point-type";
    public static final String DISCOVERED_BT_LIMIT = "discovered-bt-limit";

    public static final String CLASS_NAME = "class-name";
    public static final String METHOD_NAME = "method-name";

    /**
     * Condition Types
     */
    public static final String STARTS_WITH = "startswith";
    /**
     * Condition type values are written lower-case with no separator, for example "startswith"
     * rather than "starts-with".
     */
    public static final String ENDS_WITH = "endswith";
    public static final String CONTAINS = "contains";
    public static final String EQUALS = "equals";
    public static final String REGEX = "regex";
    public static final String INLIST = "inlist";

    /**
     * Condition Attributes
     */
    public static final String INVERSE = "inverse";
    public static final String FILTER_TYPE = "filter-type";
    public static final String FILTER_VALUE = "filter-value";
    public static final String REGEX_GROUPS = "regex-groups";

    /**
     * Tag names for parameter checks: test for existence, compare with a value, or test for
     * non-existence.
     */
    public static final String PARAMETER_CHECK_FOR_EXISTENCE = "check-for-existence";
    public static final String PARAMETER_COMPARE_VALUE = "compare-value";
    public static final String PARAMETER_CHECK_FOR_NON_EXISTENCE = "check-for-non-existence";

    public static final String FULLY_QUALIFIED_CLASS_NAME = "fully-qualified-class-name";
    public static final String SIMPLE_CLASS_NAME = "simple-class-name";

    public static final String MATCH_TYPE = "match-type";
    public static final String AUTO = "auto";

    public static final String AUTOMATIC_TRANSACTION_DISCOVERY = "automatic-transaction-discovery";
    /**
     * The constant name and its value differ here: the XML uses "resolution".
     */
    public static final String DISCOVERY_RESOLUTION = "resolution";
    public static final String NAMING_SCHEME = "naming-scheme";

    public static final String PROPERTIES = "properties";
    public static final String PROPERTY = "property";

    public static final String XML_PAYLOAD = "xml-payload";
    public static final String EVALUATION_TYPE = "evaluation-type";
    public static final String X_PATH_CONFIG = "x-path-config";
    public static final String OPTIONAL = "optional";
    public static final String X_PATH_EXPRESSION = "x-path-expression";

    public static final String XML_JAVA_BINDING_CONFIG = "xml-java-binding-config";
    public static final String BINDING_CLASS_NAME = "binding-class-name";
    public static final String BINDING_CLASS_GETTER = "binding-class-getter";

    public static final String GENERIC_METHOD_CONFIG = "generic-method-config";
    public static final String METHOD_CONFIG = "method-config";

    public static final String PARAM_INDEX = "param-index";
    public static final String PARAM_LENGTH = "param-length";
    public static final String PARAM_GETTER = "param-getter";

    public static final String RETURN_TYPE = "return-type";

    public static final String USER_DEFINED_NAME = "user-defined-name";
    public static final String OPERATION = "operation";
    public static final String OPERATION_CONFIG = "operation-config";
    /**
     * These values are shorter than their constant names ("instance", "param", "getter-chain",
     * "field-name"). Code that builds XML by hand must use the values.
     */
    public static final String INSTANCE_GATHERER_TYPE = "instance";
    public static final String PARAM_GATHERER_TYPE = "param";
    public static final String GETTER_METHODS_CONFIG = "getter-chain";
    public static final String FIELD_NAME_CONFIG = "field-name";

    public static final String STOP_AGENT_REPORTING = "stop-agent-from-reporting";

    public static final String MAX_METRIC_NAME_LENGTH = "max-metric-name-length";

    public static final String HAS_AGENT_DEPLOYER_CONFIG = "has-agent-deployer-config";
    public static final String DEPLOYER_ENV_NAME = "deployer-env-name";

    public static final String SERVICE_END_POINTS = "service-end-points";
    public static final String SERVICE_END_POINT = "service-end-point";
    public static final String SERVICE_END_POINTS_TIMESTAMP = "service-end-points-timestamp";
    /**
     * The value spells "service-end-points-configurations" with plural points, which differs from
     * the constant name.
     */
    public static final String SERVICE_END_POINT_MATCH_CONFIGURATIONS = "service-end-points-configurations";

    public static final String ENTITY_ID = "entity-id";
    public static final String ENTITY_TYPE = "entity-type";

    /**
     * Both hotspot values use the abbreviated "hspot" form.
     */
    public static final String HOTSPOT_CONFIGURATION = "hspot-config";

    public static final String HOTSPOT_CONFIGURATION_TIMESTAMP = "hspot-config-timestamp";
}
