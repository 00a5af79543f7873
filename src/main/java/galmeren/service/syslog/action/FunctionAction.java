/*
 * Combines several syslog checks into one 1/0 result. A Command such as and(...), or(...),
 * include(...) or exclude(...) is parsed into child handles, which may be nested FunctionActions,
 * and process() runs the children in order and folds their answers. Parsing happens only when the
 * Command property is set, so before that process() returns the default 1. Child handles are
 * created by reflection from class names that SyslogConfig registers under each function name.
 */
package galmeren.service.syslog.action;

import galmeren.service.syslog.data.SyslogObject;
import galmeren.service.syslog.server.SyslogConfig;
import galmeren.service.syslog.server.SyslogHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class FunctionAction extends SyslogAction{
    
    public static final int FUNCTION_AND = 1;
    public static final int FUNCTION_OR = 2;
    public static final int FUNCTION_INCLUDE = 3;
    public static final int FUNCTION_EXCLUDE = 4;
    
    private Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Holds one of the FUNCTION_ constants, or 0 when no Command with a known prefix has been
     * parsed.
     */
    private int function = 0;
    private ArrayList funcs = new ArrayList();

    public FunctionAction(){
        
    }

    /**
     * Children short-circuit. and and include stop at the first child that returns 0, or stops at
     * the first that returns 1, and exclude returns 1 at the first child that returns 0. With no
     * children, and and include give 1, or and exclude give 0, and an unset function gives 1.
     */
    public int process(SyslogObject syslogOb) {
        if(function == FUNCTION_AND){
            Iterator ifuncs = funcs.iterator();
            while(ifuncs.hasNext()){
                SyslogHandle handle = (SyslogHandle)ifuncs.next();
                int re = handle.process(syslogOb);
                if(re == 0) return 0;
            }
            return 1;
        }else if(function == FUNCTION_OR){
            Iterator ifuncs = funcs.iterator();
            while(ifuncs.hasNext()){
                SyslogHandle handle = (SyslogHandle)ifuncs.next();
                int re = handle.process(syslogOb);
                if(re == 1) return 1;
            }
            return 0;
        }else if(function == FUNCTION_INCLUDE){
            Iterator ifuncs = funcs.iterator();
            while(ifuncs.hasNext()){
                SyslogHandle handle = (SyslogHandle)ifuncs.next();
                int re = handle.process(syslogOb);
                if(re == 0) return 0;
            }
            return 1;
        }else if(function == FUNCTION_EXCLUDE){
            Iterator ifuncs = funcs.iterator();
            while(ifuncs.hasNext()){
                SyslogHandle handle = (SyslogHandle)ifuncs.next();
                int re = handle.process(syslogOb);
                if(re == 0) return 1;
            }
            return 0;
        }
        return 1;
    }
    
    public void setProperty(String name, String value) {
        super.setProperty(name, value);
        if(name.equalsIgnoreCase("Command")){
            String funcstr = value.trim();
            parseFunctions(funcstr);
        }
    }
    
    /**
     * Looks up the handle type registered under name, instantiates its Class entry and gives it
     * the inner text as its Command. An unknown name, a missing Class or any reflection failure
     * leaves the child out.
     */
    private void addFunction(String name,String command){
        Map type = SyslogConfig.getSyslogHandleType(name);
        if(type == null) return;
        String classstr = (String)type.get("Class");
        if(classstr == null) return;
        try {
            SyslogHandle handle = (SyslogHandle)Class.forName(classstr).newInstance();
            handle.setProperty("Command",command);
            funcs.add(handle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void parseFunctions(String funcstr){
        int prefix = 0;
        if(funcstr.startsWith("and")){
            function = FUNCTION_AND;
            // The keyword plus its opening parenthesis is skipped. For example, and( is 4
            // characters, so the first argument starts at index 4.
            prefix = 4;
        }else if(funcstr.startsWith("or")){
            function = FUNCTION_OR;
            prefix = 3;
        }else if(funcstr.startsWith("include")){
            function = FUNCTION_INCLUDE;
            prefix = 8;
        }else if(funcstr.startsWith("exclude")){
            function = FUNCTION_EXCLUDE;
            prefix = 8;
        }else{
            return;
        }
        
        int leftnum = 0;
        int startindex = prefix;
        ArrayList paralist = new ArrayList();
        boolean isstart = false;
        
        char[] funcChars = funcstr.toCharArray();
        // Finds top-level arguments by depth: a ')' that brings the depth back to 1 closes an
        // argument, and the next ',' marks where the following one starts. For and(f(x),g(y)) this
        // yields f(x) and g(y).
        for(int j=0; j<funcChars.length; j++){
            if(funcChars[j] == '(')
                leftnum ++;
            if(funcChars[j] == ')')
                leftnum --;
            if(funcChars[j] == ')' && leftnum == 1){
                paralist.add(funcstr.substring(startindex,j+1));
                isstart = true;
            }
            if(funcChars[j] == ',' && isstart) {
                startindex = j + 1;
                isstart = false;
            }
        }
        
        for(int i=0; i<paralist.size(); i++){
            String func = ((String)paralist.get(i)).trim();
            if(func.startsWith("and") || func.startsWith("or") 
                    || func.startsWith("include") || func.startsWith("exclude")){
                FunctionAction funcfilter = new FunctionAction();
                funcfilter.setProperty("Command",func);
                if(logger.isDebugEnabled())
                    logger.debug("FunctionFilter: "+func);
                funcs.add(funcfilter);
            }else{
                int start = func.indexOf("(");
                // The text before the first '(' is the handle name, and the text between it and
                // the final character is its command, so match(abc) gives name match and command
                // abc.
                String name = func.substring(0,start).trim();
                String command = func.substring(start + 1,func.length() - 1).trim();
                if(logger.isDebugEnabled())
                    logger.debug(name+": "+command);
                addFunction(name,command);
            }
        }
    }

    public void close() {

    }
}
