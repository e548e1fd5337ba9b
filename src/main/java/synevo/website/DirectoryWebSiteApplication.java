/*
 * Parses command-line options for a port and a directory, then serves that directory's files over
 * HTTP with Spark on the chosen port. Options -v and -h print and end the process, and a parse
 * failure or non-numeric port prints help with a localized error header and ends it too. Only
 * input that gets past these checks reaches makeDir, which must accept the directory before any
 * Spark setup runs. The static message bundle and version text are shared by console output and
 * the root route.
 */
package synevo.website;

import java.io.File;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import gen.BuildConfig;
import spark.Filter;
import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class DirectoryWebSiteApplication {

    /**
     * Any key missing from this bundle makes getString throw MissingResourceException, so a
     * missing key used here or on the next line fails class initialization.
     */
    static ResourceBundle bundle = ResourceBundle.getBundle("i18n/message");
    /**
     * One text serves both the -v output and the body of the root route.
     */
    static String version = String.format("%s\n%s\n%s\n%s %s", bundle.getString("app_description"), bundle.getString("app_author"), bundle.getString("app_created"), bundle.getString("desc_version"), BuildConfig.VERSION_CODE);
    static String cmdLineSyntax = String.format("java -jar %s.jar", BuildConfig.VERSION_NAME);
    public static void main( String[] args )
    {
        Options options = new Options();
        options.addOption(Option.builder("p").longOpt("port").required(false).hasArg().argName("Number").desc(bundle.getString("desc_port")).build());
        options.addOption(Option.builder("w").longOpt("website").required(false).hasArg().argName("Directory").desc(bundle.getString("desc_website")).build());
        options.addOption(Option.builder("h").longOpt("help").hasArg(false).required(false).desc(bundle.getString("desc_help")).build());
        options.addOption(Option.builder("v").longOpt("version").hasArg(false).required(false).desc(bundle.getString("desc_version")).build());

        // These defaults apply when -w or -p is absent.
        String site = "www";
        int port = 8888;

        CommandLineParser parser = new DefaultParser();
        try{
            CommandLine cli = parser.parse(options, args);
            // Version is checked first and exits, so giving -v with -h prints only the version.
            if(cli.hasOption("v")){
                printVersionInfo();
            }
            if(cli.hasOption("h")) {
                printHelpInfo(cmdLineSyntax,"","",options);
            }
            if(cli.hasOption("p")){
                // A value such as "abc" throws NumberFormatException, which is caught below. No
                // port range is checked here.
                port = Integer.parseInt(cli.getOptionValue("p"));
            }
            if(cli.hasOption("w")){
                site = cli.getOptionValue("w");
            }
        }catch(ParseException e){
            printHelpInfo(cmdLineSyntax,errorHeader("cli_error"),"",options);
        }catch(NumberFormatException e){
            printHelpInfo(cmdLineSyntax,errorHeader("cli_type_error"),"",options);
        }

        // If the directory cannot be used, no server is configured, and the process exits through
        // the help output.
        if(makeDir(site)){
            Spark.port(port);
            Spark.externalStaticFileLocation(site);
            // The arguments are 20 maximum threads, 10 minimum threads and a 3000 ms idle timeout.
            Spark.threadPool(20,10,3000);
            // Runs after each handled request and adds the same header to every response.
            Spark.after(new Filter() {
                @Override
                public void handle(Request request, Response response) throws Exception {
                    response.header("Description","Directory Static Web Site");
                }
            });
            Spark.get("/", new Route() {
                @Override
                public Object handle(Request request, Response response) throws Exception {
                    return version;
                }
            });
            System.out.println("Start:{"+"\n\tport : "+port+"\n\twebsite : "+new File(site).getAbsolutePath()+"\n}");
        }else{
            printHelpInfo(cmdLineSyntax,errorHeader("cli_directory_error"),"",options);
        }
    }

    /**
     * 构建命令行错误提示
     * @param key 错误类型国际化Key
     * @return String
     */
    private static String errorHeader(String key){
        // The prefix and message are joined with no separator, so any spacing must come from the
        // bundle text.
        return String.format("%s%s", bundle.getString("prefix_error"), bundle.getString(key));
    }

    /**
     * 输出命令行帮助信息
     * @param cmdLineSyntax 命令行模板
     * @param header 命令行错误提示头
     * @param footer 命令行错误提示尾
     * @param options 命令行选项
     */
    private static void printHelpInfo(String cmdLineSyntax,String header,String footer,Options options){
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.setSyntaxPrefix(bundle.getString("prefix_usage"));
        helpFormatter.printHelp(cmdLineSyntax,header,options, footer,true);
        // Every help call ends the process, so main never continues past a bad argument: status 0
        // for plain help, 1 where an error header is printed.
        System.exit(header.isEmpty() ? 0 : 1);
    }

    /**
     * 输出版本信息
     */
    private static void printVersionInfo(){
        System.out.println(version);
        System.exit(0);
    }

    /**
     * 创建文件夹
     * @param dir 文件夹路径 ({@link String})
     * @return canUse ({@link Boolean})
     */
    private static boolean makeDir(String dir){
        File directory = new File(dir);
        // An existing path is not created again. isDirectory then rejects a regular file of that
        // name, which exists() alone would accept.
        return (directory.exists()||directory.mkdirs())&&directory.isDirectory();
    }


}
