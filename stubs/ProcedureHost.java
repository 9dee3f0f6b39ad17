/*
 * Stand-in for the database server that loads the procedures: it opens the database, loads a
 * procedure by its class name, calls it with the in-parameters given on the command line and
 * prints what it returns. The server's database is H2, whose connection runs the server's
 * "... TAIL n" queries.
 */
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads and calls a procedure.
 * <br>ProcedureHost procedureName [in-parameters...]: given another number of in-parameters than
 * the procedure takes, the procedure's description is printed.
 * <br>The database is named by the system property "procedure.database".
 */
public class ProcedureHost {
    /**
     * A query ending in "TAIL n", which returns the last n rows of its ordered result
     */
    private static final Pattern TAIL = Pattern.compile("(?is)(.*)\\s+TAIL\\s+(\\d+)\\s*");

    /**
     * Call a procedure and exit with the status of the call.
     * @param args The procedure's class name followed by the in-parameters
     */
    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /**
     * Call a procedure, or describe it when the in-parameters are not the ones it takes.
     * @param args The procedure's class name followed by the in-parameters
     * @param out Where the returned values or the description are printed
     * @return 0 when the procedure was called, 1 on an error, 2 when it was described
     */
    public static int run(String[] args, PrintStream out) {
        if (args.length == 0) {
            out.println("usage: ProcedureHost procedureName [in-parameters...]");
            return 2;
        }
        try {
            OpenBaseProcedure procedure =
                (OpenBaseProcedure)Class.forName(args[0]).getDeclaredConstructor().newInstance();
            procedure.defineParamDescription();
            Vector params = new Vector(Arrays.asList(args).subList(1, args.length));
            if (params.size() != procedure.getNumberOfInParameters()) {
                describe(procedure, out);
                return 2;
            }

            Vector result;
            if (procedure.requiresDatabaseConnection()) {
                try (Connection connection =
                         connect(System.getProperty("procedure.database", "jdbc:h2:./procedures"))) {
                    result = procedure.executeProcedureWithParameters(params, connection);
                }
            } else {
                result = procedure.executeProcedureWithParameters(params, null);
            }

            Iterator values = result.iterator();
            for (Object param : procedure.getParamDescription()) {
                OpenBaseProcedure.ParamDescription description = (OpenBaseProcedure.ParamDescription)param;
                if ((description.type == DatabaseMetaData.procedureColumnResult) && values.hasNext()) {
                    out.println(description.name + ": " + values.next());
                }
            }
            return 0;
        } catch (Exception e) {
            out.println("Error: " + e);
            return 1;
        }
    }

    /**
     * Print the procedure's name, type, usage and parameters.
     * @param procedure The procedure
     * @param out Where the description is printed
     */
    private static void describe(OpenBaseProcedure procedure, PrintStream out) {
        out.println(procedure.getProcedureName() + " (" + procedure.getProcedureType() + ")");
        out.println(procedure.getUsageDescription());
        out.println("Parameters (" + procedure.getNumberOfParameters() + "):");
        for (Object param : procedure.getParamDescription()) {
            OpenBaseProcedure.ParamDescription description = (OpenBaseProcedure.ParamDescription)param;
            out.println("  " + (description.type == DatabaseMetaData.procedureColumnResult ? "out " : "in  ") +
                        description.name + " (" + description.dataType + "): " + description.description);
        }
    }

    /**
     * Open a connection to the database, running a query ending in "TAIL n" as the last n rows
     * of its ordered result.
     * @param url The JDBC URL of the database
     * @return The connection
     * @exception SQLException If an error occurs
     */
    public static Connection connect(String url) throws SQLException {
        Connection connection = DriverManager.getConnection(url);
        return (Connection)Proxy.newProxyInstance(ProcedureHost.class.getClassLoader(),
                                                  new Class[] {Connection.class}, (proxy, method, args) -> {
            if (method.getName().equals("createStatement") && (args == null)) {
                return tailStatement(connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                ResultSet.CONCUR_READ_ONLY));
            }
            return invoke(connection, method, args);
        });
    }

    /**
     * Wrap a scrollable statement so that its queries ending in "TAIL n" return their last n rows.
     * @param statement The statement
     * @return The wrapped statement
     */
    private static Statement tailStatement(Statement statement) {
        return (Statement)Proxy.newProxyInstance(ProcedureHost.class.getClassLoader(),
                                                 new Class[] {Statement.class}, (proxy, method, args) -> {
            Matcher tail = TAIL.matcher(method.getName().equals("executeQuery") ? (String)args[0] : "");
            if (!tail.matches()) {
                return invoke(statement, method, args);
            }
            ResultSet rs = statement.executeQuery(tail.group(1));
            rs.last();
            rs.absolute(Math.max(0, rs.getRow() - Integer.parseInt(tail.group(2))));
            return rs;
        });
    }

    /**
     * Call a method of the wrapped object, throwing what it throws.
     * @param target The wrapped object
     * @param method The method
     * @param args The arguments
     * @return What the method returns
     * @exception Throwable What the method throws
     */
    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
