/*
 * Writes debug records as JSON to an append-mode file in the app's files directory, with one
 * output line per line of pretty-printed JSON. init stores the session and the Android context,
 * and enable turns logging on. The log helpers build JSON objects and pass them to write, which
 * opens the file on first use and prefixes each line with the session id and a running sequence
 * number. close logs a final message, disables logging and releases the writer. All state is
 * static, and write and close synchronize on the class.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLog {

    private static final String TAG = DebugLog.class.getSimpleName();
    private static AppContext session = null;
    private static Context context = null;
    private static boolean enabled = false;
    /**
     * Opened lazily by the first write after enable; null means not yet opened, opening failed, or
     * closed.
     */
    private static OutputStreamWriter writer = null;
    /**
     * Incremented once per written line, not once per record, and never reset, so numbering
     * continues across close and reopen.
     */
    private static int sequence = 0;
    /**
     * Read again from the session each time the writer is opened.
     */
    private static int sessionId = 0;

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    // Obfuscated literals: each character is XORed with a rotating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void init(AppContext appContext, Context androidContext) {
        // Before the global initialized flag is set, this does nothing, so context stays null and
        // write ignores every record.
        if(ApptimizeConfig.initialized) {
            session = appContext;
            context = androidContext;
        }
    }

    public static void enable() {
        // Only sets the flag; the file is not opened until the next write.
        enabled = true;
    }
    
    public static synchronized void close() {
        // The closing message is logged before enabled is cleared, because logMessage and write
        // both check the flag and would drop it afterwards.
        logMessage(strings[22]);
        enabled = false;
        
        if (writer != null) {
            try {
                // A failure to close is ignored, and the finally clears the field either way, so a
                // later write after enable opens a fresh writer.
                writer.close();
            } catch (IOException e) {
            } finally {
                writer = null;
            }
        }
    }

    public static void logKeyValue(String key, Object objValue) {
    	if (ApptimizeConfig.initialized && enabled) {
    		String value = null;
    		
	    	if (objValue == null) {
	    		// A null object is replaced by a table string so the contains checks below cannot
	    		// throw.
	    		value = strings[13];
	    	} else {
	    		value = objValue.toString();
	    	}
	    	
	        if (value.contains(strings[12]) || value.contains(strings[11])) {
				// Values containing either filtered marker are not logged
				return;
			}
	        try {
				// The id passed to write is empty, so each line begins directly with the session
				// id.
				write("", new JSONObject().put(key, value));
			} catch (JSONException e) {
                // If put throws, an empty object is still written, so the call leaves a line in
                // the file.
                write("", new JSONObject());
			}
	    }
    }

    public static void logKeyValueWithStack(String key, Object objValue) {
    	if (ApptimizeConfig.initialized && enabled) {
    		String value = null;
    		
	    	if (objValue == null) {
	    		value = strings[20];
	    	} else {
	    		value = objValue.toString();
	    	}
	    	
	        // Unlike logKeyValue, only one marker suppresses the entry here.
	        if (!value.contains(strings[21])) {
	        	try {
	        		// The current thread's stack frames are joined into one string by
	        		// Arrays.toString, which puts the whole trace into a single JSON value.
	        		write("", new JSONObject().put(key, value).put(strings[19], Arrays.toString(Thread.currentThread().getStackTrace())));
	        	} catch (JSONException e) {
                    write("", new JSONObject());
	        	}
	        }
	    }
    }

    public static void logMessage(String message) {
    	if (ApptimizeConfig.initialized && enabled) {
	    	try {
				write("", new JSONObject().put(strings[17], message).put(strings[18], Arrays.toString(Thread.currentThread().getStackTrace())));
			} catch (JSONException e) {
                write("", new JSONObject());
			}
	    }
    }

    public static void logRules(String rulesName, List<ConfigSnapshot> rules) {
    	if (ApptimizeConfig.initialized && enabled) {
	    	try {
				JSONArray rulesJson = new JSONArray();
				
				for(ConfigSnapshot rule : rules) {
				    rulesJson.put(rule.toJson());
					// When ErrorReporter.active is set, the loop stops after the first rule, so
					// only that rule is serialized.
					if(ErrorReporter.active) break;
				}
				
				write("", new JSONObject().put(strings[16], rulesName).put(strings[15], Arrays.toString(Thread.currentThread().getStackTrace())).put(strings[14], rulesJson));
			} catch (JSONException e) {
                write("", new JSONObject());
			}
    	}
    }
    
    public static synchronized void write(String id, JSONObject data) {
    	if (ApptimizeConfig.initialized && enabled && (context != null)) {
	    	// The first write after enable opens the file. The session message logged below
	    	// reenters write through the class lock, which Java lets the same thread take again,
	    	// and because writer is already set, that message is written before the record that
	    	// caused the opening.
	    	if (writer == null) {
		    	try {
		        	Logger.info(TAG, strings[9] + context.getFilesDir().getAbsolutePath());
		        	File logFile = new File(context.getFilesDir().getAbsolutePath(), strings[6]);
		        	writer = new OutputStreamWriter(new FileOutputStream(logFile, true), strings[5]);
		        	
		        	System.out.println(strings[4] + writer + strings[7] + logFile);
		        	sessionId = session.getSessionInfo().getSessionId();
		        	
		        	logMessage(strings[10] + sessionId);
		    	} catch (Exception e) {
		    		Logger.error(TAG, strings[8], e);
		    	}
	    	}
	
	        if (writer != null) {
	        	try {
	        		// Pretty-printing with an indent of 4 spreads the object over several lines,
	        		// and each piece after the split becomes its own prefixed output line.
	        		String[] lines = data.toString(4).split(strings[3]);

	        		for (int i = 0; i < lines.length; i++) {
	        			// Example: with session id 7 and sequence 12, the line starts with 712,
	        			// then the first table string, then the JSON text.
	        			String line = id + sessionId + "" + sequence + strings[0] + lines[i];
	        			
	        			sequence++;
	        			
	        			try {
	        				if (writer != null) {
	        					writer.write(line + "\n");
	        				}
	        			} catch (Exception e) {
	        			}
	        		}

	        		try {
	        			// Flushing after the whole record pushes it to the file stream even if
	        			// close is never called.
	        			writer.flush();
	        		} catch (Exception e) {
	        		}
	        	} catch (JSONException e) {
	        		// Only toString(4) can throw here; the failure is reported with the id and the
	        		// data instead of being written.
	        		Logger.error(TAG, strings[1] + id + strings[2] + data, e);
	        	}
	        }
	    }
    }
    
    public DebugLog(){} 
}
