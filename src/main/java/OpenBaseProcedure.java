import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Vector;

/**
 * The base class of an OpenBase procedure.
 * <br/>A procedure describes itself (name, type, usage and parameters) so that the database
 * server can register it, and is executed with the in-parameters of a call.
 */
public abstract class OpenBaseProcedure {
    /**
     * The descriptions of the procedure's parameters, in-parameters and returned values
     */
    private Vector paramDescription = new Vector();

    /**
     * Release the resources held by the procedure.
     * @exception Exception If an error occurs
     */
    public abstract void freeMemory() throws Exception;

    /**
     * Tell if the procedure should be registered by the database server.
     * @return true if the procedure should be registered
     */
    public abstract boolean needsToBeRegistered();

    /**
     * Get the procedure type.
     * @return The procedure type, "returnsResult" when the procedure returns values
     */
    public abstract String getProcedureType();

    /**
     * Get the procedure name.
     * @return The procedure name
     */
    public abstract String getProcedureName();

    /**
     * Get the number of parameters, in-parameters and returned values.
     * @return The number of parameters
     */
    public abstract int getNumberOfParameters();

    /**
     * Get the number of in-parameters a call must give.
     * @return The number of in-parameters
     */
    public abstract int getNumberOfInParameters();

    /**
     * Get the procedure usage.
     * @return The call statement of the procedure
     */
    public abstract String getUsageDescription();

    /**
     * Define the parameters' descriptions with the addParamDescription methods.
     */
    public abstract void defineParamDescription();

    /**
     * Tell if the procedure needs a database connection to be executed.
     * @return true if a database connection should be given to the procedure
     */
    public abstract boolean requiresDatabaseConnection();

    /**
     * Execute the procedure.
     * @param params The in-parameters values
     * @param connection The database connection
     * @return The returned values
     * @exception Exception If an error occurs
     */
    public abstract Vector executeProcedureWithParameters(Vector params,
                                                          Connection connection) throws Exception;

    /**
     * Add the description of an in-parameter.
     * @param name The parameter name
     * @param description The parameter description
     */
    protected void addParamDescription(String name, String description) {
        addParamDescription(name, description, DatabaseMetaData.procedureColumnIn);
    }

    /**
     * Add the description of a parameter.
     * @param name The parameter name
     * @param description The parameter description
     * @param type The parameter type, a DatabaseMetaData procedureColumn value
     */
    protected void addParamDescription(String name, String description, int type) {
        addParamDescription(name, description, type, "char");
    }

    /**
     * Add the description of a parameter.
     * @param name The parameter name
     * @param description The parameter description
     * @param type The parameter type, a DatabaseMetaData procedureColumn value
     * @param dataType The parameter data type
     */
    protected void addParamDescription(String name, String description, int type, String dataType) {
        paramDescription.addElement(new ParamDescription(name, description, type, dataType));
    }

    /**
     * Get the parameters' descriptions.
     * @return The ParamDescription list
     */
    public Vector getParamDescription() {
        return paramDescription;
    }

    /**
     * The description of a procedure parameter
     */
    public static class ParamDescription {
        /**
         * The parameter name
         */
        public final String name;

        /**
         * The parameter description
         */
        public final String description;

        /**
         * The parameter type, a DatabaseMetaData procedureColumn value
         */
        public final int type;

        /**
         * The parameter data type
         */
        public final String dataType;

        /**
         * Create a parameter description.
         * @param name The parameter name
         * @param description The parameter description
         * @param type The parameter type
         * @param dataType The parameter data type
         */
        public ParamDescription(String name, String description, int type, String dataType) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.dataType = dataType;
        }
    }
}
