package com.valmetro.client.identity.utils.audit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A wrapper around Log object (org.apache.commons.logging.Log) that provides a capability
 * to sanitize the log parameters before they are sent to log, thus preventing Log Forging and 
 * Unintentional Execution of KNOWN web application code attacks.
 */
public class SanitizingLogWrapper {
    
    /**
     * Each rule returns null unchanged and turns any other message into a String. The underlying
     * Log therefore always receives text, never the original object.
     */
    public enum SanitizingRules implements SanitizationRule {

        JavaEncoding {
            public Object sanitize(Object input) {
                if (input == null) {
                    return input;
                }
                
                // Escapes quotes, backslashes, control characters and non-ASCII characters. A line
                // break becomes the two characters backslash and n.
                return StringEscapeUtils.escapeJava(input.toString());
            }                
        },
        
        HtmlEncoding {
            public Object sanitize(Object input) {
                if (input == null) {
                    return input;
                }
                
                // Escapes HTML special characters only; line breaks pass through unchanged.
                return StringEscapeUtils.escapeHtml4(input.toString());
            }            
        },
                
        HtmlJavaEncoding {
            public Object sanitize(Object input) {
                if (input == null) {
                    return input;
                }
                
                // HTML escaping runs first and Java escaping second. For example, "<a>" followed
                // by a newline becomes "&lt;a&gt;\n".
                return StringEscapeUtils.escapeJava(
                    StringEscapeUtils.escapeHtml4(input.toString()));
            }            
        },
        
        /**
         * Only \n, \r and \f are replaced by their escaped forms; everything else, including tabs,
         * is kept. Example: "a\r\nb" becomes the six characters a \ r \ n b.
         */
        LineBreakEncoding {
            public Object sanitize(Object input) {
                if (input == null) {
                    return input;
                }
                
                String value = input.toString();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < value.length(); i++) {
                    char chr = value.charAt(i);
                    
                    switch (chr) {                        
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\f': sb.append("\\f"); break;
                        default: sb.append(chr); break;
                    }                       
                }
                
                return sb.toString();
            }            
        },
        
        /**
         * Deletes \n and \r outright while keeping \f, so "a\r\nb" becomes "ab".
         */
        LineBreakRemovalRule {
            public Object sanitize(Object input) {
                if (input == null) {
                    return input;
                }
                
                StringBuilder sb = new StringBuilder(input.toString());
                for (int i = 0; i < sb.length(); i++) {
                    switch (sb.charAt(i)) {
                        case '\n':
                        case '\r':
                            // Stepping i back re-checks the character that shifted into this slot.
                            // Without it, the second of two adjacent breaks would be skipped.
                            sb.deleteCharAt(i--);
                            break;
                        default:
                            break;
                    }
                }
                
                return sb.toString();
            }            
        };
        
        public abstract Object sanitize(Object input);
        
    }

    /**
     * Any implementation can be passed to getLog; the enum supplies the built-in rules.
     */
    public interface SanitizationRule {
        
        public Object sanitize(Object input);
        
    }    

    public static SanitizingLogWrapper getLog(String category) {
        return new SanitizingLogWrapper(category);
    }
    
    public static SanitizingLogWrapper getLog(Class<?> clazz) {
        return new SanitizingLogWrapper(clazz);
    }
    
    public static SanitizingLogWrapper getLog(String category, SanitizationRule rule) {
        return new SanitizingLogWrapper(category, rule);
    }
    
    public static SanitizingLogWrapper getLog(Class<?> clazz, SanitizationRule rule) {
        return new SanitizingLogWrapper(clazz, rule);
    }

    private final Log log;
    private final SanitizationRule rule;
    
    /**
     * The constructors without a rule default to JavaEncoding.
     */
    public SanitizingLogWrapper(String category) {
        this(category, SanitizingRules.JavaEncoding);
    }
    
    public SanitizingLogWrapper(Class<?> clazz) {
        this(clazz, SanitizingRules.JavaEncoding);
    }
    
    public SanitizingLogWrapper(String category, SanitizationRule rule) {
        // category selects the underlying commons-logging log.
        this.log = LogFactory.getLog(category);
        this.rule = rule;
    }
    
    public SanitizingLogWrapper(Class<?> clazz, SanitizationRule rule) {        
        this.log = LogFactory.getLog(clazz);
        this.rule = rule;
    }
    
    /**
     * Checks if a message of DEBUG level would be logged.
     * @return <code>true</code> if it is safe to call {@link #debug(Object)} ,
     *         otherwise <code>false</code>
     */
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }
    
    /**
     * Checks if a message of ERROR level would be logged.
     * @return <code>true</code> if it is safe to call {@link #error(Object)} ,
     *         otherwise <code>false</code>
     */
    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    /**
     * Checks if a message of FATAL level would be logged.
     * @return <code>true</code> if it is safe to call {@link #fatal(Object)} ,
     *         otherwise <code>false</code>
     */
    public boolean isFatalEnabled() {
        return log.isFatalEnabled();
    }

    /**
     * Checks if a message of INFO level would be logged.
     * @return <code>true</code> if it is safe to call {@link #info(Object)} ,
     *         otherwise <code>false</code>
     */
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    /**
     * Checks if a message of TRACE level would be logged.
     * @return <code>true</code> if it is safe to call {@link #trace(Object)} ,
     *         otherwise <code>false</code>
     */
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    /**
     * Checks if a message of WARN level would be logged.
     * @return <code>true</code> if it is safe to call {@link #warn(Object)} ,
     *         otherwise <code>false</code>
     */
    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    /**
     * Logs a message at DEBUG level.
     * @param message the message to log
     */    
    public void debug(Object message) {
        debug(message, null);
    }

    /**
     * Logs a message at DEBUG level.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void debug(Object message, Throwable throwable) {
        // Only the message is sanitized; the throwable is passed on as is.
        log.debug(rule.sanitize(message), throwable);
    }
    
    /**
     * 
     * Logs a message at DEBUG level if DEBUG logging is enabled.
     * @param message the message to log
     */    
    public void debugIfEnabled(Object message) {
        debugIfEnabled(message, null);
    }
    
    /**
     * 
     * Logs a message at DEBUG level if DEBUG logging is enabled.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void debugIfEnabled(Object message, Throwable throwable) {
        // When the level is off, sanitizing is skipped entirely. The plain methods always sanitize
        // and leave it to the Log to discard the message.
        if (log.isDebugEnabled()) {
            log.debug(rule.sanitize(message), throwable);
        }
    }
    
    /**
     * Logs a message at ERROR level.
     * @param message the message to log
     */    
    public void error(Object message) {
        error(message, null);
    }

    /**
     * Logs a message at ERROR level.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void error(Object message, Throwable throwable) {
        log.error(rule.sanitize(message), throwable);
    }

    /**
     * 
     * Logs a message at ERROR level if ERROR logging is enabled.
     * @param message the message to log
     */    
    public void errorIfEnabled(Object message) {
        errorIfEnabled(message, null);
    }
    
    /**
     * 
     * Logs a message at ERROR level if ERROR logging is enabled.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void errorIfEnabled(Object message, Throwable throwable) {
        if (log.isErrorEnabled()) {
            log.error(rule.sanitize(message), throwable);
        }
    }
    
    /**
     * Logs a message at FATAL level.
     * @param message the message to log
     */    
    public void fatal(Object message) {
        fatal(message, null);
    }

    /**
     * Logs a message at FATAL level.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void fatal(Object message, Throwable throwable) {
        log.fatal(rule.sanitize(message), throwable);
    }
    
    /**
     * 
     * Logs a message at FATAL level if FATAL logging is enabled.
     * @param message the message to log
     */    
    public void fatalIfEnabled(Object message) {
        fatalIfEnabled(message, null);
    }
    
    /**
     * 
     * Logs a message at FATAL level if FATAL logging is enabled.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void fatalIfEnabled(Object message, Throwable throwable) {
        if (log.isFatalEnabled()) {
            log.fatal(rule.sanitize(message), throwable);
        }
    }
        
    /**
     * Logs a message at INFO level.
     * @param message the message to log
     */    
    public void info(Object message) {
        info(message, null);
    }

    /**
     * Logs a message at INFO level.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void info(Object message, Throwable throwable) {
        log.info(rule.sanitize(message), throwable);
    }

    /**
     * 
     * Logs a message at INFO level if INFO logging is enabled.
     * @param message the message to log
     */    
    public void infoIfEnabled(Object message) {
        infoIfEnabled(message, null);
    }
    
    /**
     * 
     * Logs a message at INFO level if INFO logging is enabled.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void infoIfEnabled(Object message, Throwable throwable) {
        if (log.isInfoEnabled()) {
            log.info(rule.sanitize(message), throwable);
        }
    }
    
    /**
     * Logs a message at TRACE level.
     * @param message the message to log
     */    
    public void trace(Object message) {
        trace(message, null);
    }

    /**
     * Logs a message at TRACE level.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void trace(Object message, Throwable throwable) {
        log.trace(rule.sanitize(message), throwable);
    }

    /**
     * 
     * Logs a message at TRACE level if TRACE logging is enabled.
     * @param message the message to log
     */    
    public void traceIfEnabled(Object message) {
        traceIfEnabled(message, null);
    }
    
    /**
     * 
     * Logs a message at TRACE level if TRACE logging is enabled.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void traceIfEnabled(Object message, Throwable throwable) {
        if (log.isTraceEnabled()) {
            log.trace(rule.sanitize(message), throwable);
        }
    }
        
    /**
     * Logs a message at WARN level.
     * @param message the message to log
     */    
    public void warn(Object message) {
        warn(message, null);
    }

    /**
     * Logs a message at WARN level.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void warn(Object message, Throwable throwable) {
        log.warn(rule.sanitize(message), throwable);
    }

    /**
     * 
     * Logs a message at WARN level if WARN logging is enabled.
     * @param message the message to log
     */    
    public void warnIfEnabled(Object message) {
        warnIfEnabled(message, null);
    }
    
    /**
     * 
     * Logs a message at WARN level if WARN logging is enabled.
     * @param message the message to log
     * @param throwable the exception associated with the message
     */    
    public void warnIfEnabled(Object message, Throwable throwable) {
        if (log.isWarnEnabled()) {
            log.warn(rule.sanitize(message), throwable);
        }
    }
    
    /**
     * Returns underlying org.apache.commons.logging.Log instance.
     * @return a Log instant used by this class to log messages.
     */  
    public Log unWrap() {
        // Messages logged through the returned Log bypass the sanitizing rule.
        return log;
    }
}
