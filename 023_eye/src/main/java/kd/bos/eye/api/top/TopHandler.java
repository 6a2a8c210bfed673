/*
 * Serves an HTTP request with a one-shot snapshot of this JVM's own process as the operating
 * system reports it, returned as JSON through ApiResponse. getPid resolves the process id once and
 * caches it in a static field, and handle0 puts that id into either a wmic command on Windows or a
 * batch-mode top command elsewhere. On Windows the raw output is loaded as key/value properties.
 * Elsewhere handle0 keeps the lines from top's column header onward and pairs the header tokens
 * with the first process row. It then calls getThreadResult, which runs top again per thread and
 * merges the thread rows into the same map. Both branches close the child's error stream and
 * destroy the child before the response is written.
 */
package kd.bos.eye.api.top;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class TopHandler extends AbstractHttpHandler {

    /**
     * Batch mode with one iteration, limited to the pid appended at the end; the -H variant on the
     * next line lists each thread of that pid instead.
     */
    private static final String COMMAND_LINUX = "top -b -n 1 -p ";
    private static final String COMMAND_LINUX_THREAD = "top -b -n 1 -Hp ";
    /**
     * The single '?' is replaced with the pid in handle0.
     */
    private static String COMMAND_WINDOWS = "wmic process where processId=? list full";

    /**
     * -1 means not yet resolved; getPid fills it on the first call.
     */
    private static int PID = -1;

    /**
     * RuntimeMXBean.getName has the form pid@host on common JVMs, so the digits before '@' are
     * parsed, e.g. '4321@node1' gives 4321. Any failure, such as no '@' or a non-numeric prefix,
     * falls back to 1, and that fallback is cached too, so the lookup is not retried.
     */
    public static int getPid() {
        if (PID < 0) {
            try {
                RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                String name = runtime.getName();
                PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
            } catch (Exception e) {
                PID = 1;
            }
        }
        return PID;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        boolean iswindows = isWindows();
        String comand = iswindows ? COMMAND_WINDOWS.replace("?", String.valueOf(getPid())) : COMMAND_LINUX + getPid();
        // Runtime.exec splits the command string on whitespace, so the pid ends up as its own
        // argument.
        Process process = Runtime.getRuntime().exec(comand);
        response.setCode(0);
        // 本地top没有显示小时
        SimpleDateFormat format = new SimpleDateFormat("HH:mm.ss");
        if (iswindows) {
            try (InputStream inputStream = process.getInputStream()) {
                // TODO 要解析一下
                Properties properties = new Properties();
                // Each output line of the form Key=Value becomes one property.
                properties.load(inputStream);
                response.setData(properties);
                // Flags the payload as Windows output; the other branch stores "false" under the
                // same key.
                properties.setProperty("windows", "true");
            } catch (Exception e) {
                response.setCode(-1);
                response.setMsg("exeCommand error: " + e.getMessage());
            }
        } else {
            try (InputStream inputStream = process.getInputStream();
                 InputStreamReader reader = new InputStreamReader(inputStream);
                 LineNumberReader lineNumberReader = new LineNumberReader(reader)) {
                String line;
                Map data = new HashMap<>(8);
                List<String> result = new ArrayList<>(2);
                // 从title行开始取到结尾
                int index = 1;
                // 过滤掉头部和中间一些无用信息
                while ((line = lineNumberReader.readLine()) != null) {
                    // index only grows past 1 once the first line containing COMMAND is seen, so
                    // this keeps that header line and every line after it, blank ones included.
                    if ((StringUtils.isNotEmpty(line) && line.contains("COMMAND")) || index > 1) {
                        result.add(line);
                        index++;
                    }
                }
                data.put("result", result);
                data.put("pid", getPid());
                // title
                if (result.size() >= 2) {
                    // Splitting on single spaces leaves empty tokens for runs of padding, and the
                    // loops below drop them, so '  PID USER' yields PID and USER.
                    String[] titles = result.get(0).split(" ");
                    String[] values = result.get(1).split(" ");
                    List<String> realTitles = new ArrayList<>(16);
                    // A TIME column holding the current clock time is placed first, so the row
                    // carries a timestamp.
                    realTitles.add("TIME");
                    List<String> realValues = new ArrayList<>(16);
                    realValues.add(format.format(new Date()));
                    for (String title : titles) {
                        if (StringUtils.isNotEmpty(title)) {
                            realTitles.add(title);
                        }
                    }
                    // value
                    for (String value : values) {
                        if (StringUtils.isNotEmpty(value)) {
                            realValues.add(value);
                        }
                    }
                    // 去掉USER列
                    if (realTitles.size() > 2) {
                        // Index 2 follows the prepended TIME and the PID column, so this drops the
                        // USER column from both lists, as long as the value row splits into the
                        // same column positions.
                        realTitles.remove(2);
                        realValues.remove(2);
                    }
                    // The size - 1 bound drops the last column, COMMAND, from both lists.
                    data.put("title", realTitles.subList(0, realTitles.size() - 1));
                    data.put("value", realValues.subList(0, realValues.size() - 1));
                }
                // Thread rows are merged under threadTitle and threadValue; if the thread run
                // throws, the catch below reports the whole request as failed with code -1.
                data.putAll(getThreadResult(COMMAND_LINUX_THREAD + getPid()));
                data.put("windows", "false");
                response.setData(data);
            } catch (Exception e) {
                response.setCode(-1);
                response.setMsg("exeCommand error: " + e.getMessage());
            }
        }
        // The error stream is never read; it is closed and the child destroyed whichever branch
        // ran, including after a caught failure.
        process.getErrorStream().close();
        process.destroy();
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Any os.name containing "win" in lower case counts as Windows; a missing or empty property
     * means not Windows.
     */
    private boolean isWindows() {
        String osName = System.getProperty("os.name");
        if (StringUtils.isNotEmpty(osName)) {
            return osName.toLowerCase().contains("win");
        }
        return false;
    }

    /**
     * Returns threadTitle, the header tokens with PID renamed to THREADID and with USER and the
     * last column removed, and threadValue, one token list per thread row with USER and the last
     * token removed. The map is empty when fewer than two lines are read from the header on. The
     * child is closed and destroyed in finally, even when reading fails.
     */
    private Map<String, Object> getThreadResult(String command) throws IOException {
        Map<String, Object> response = new HashMap<>(16);
        Process process = Runtime.getRuntime().exec(command);
        try (InputStream inputStream = process.getInputStream();
             InputStreamReader reader = new InputStreamReader(inputStream);
             LineNumberReader lineNumberReader = new LineNumberReader(reader)) {
            String line;
            int index = 0;
            // 过滤掉title之前的行
            List<String> result = new ArrayList<>(2);
            while ((line = lineNumberReader.readLine()) != null) {
                // index turns positive after the first COMMAND line, so from then on every line is
                // kept.
                if (line.contains("COMMAND") || index > 0) {
                    result.add(line);
                    index++;
                }
            }
            int size = result.size();
            // 0th为title
            if (size > 1) {
                List<String> realTitles = new ArrayList<>(16);
                String titleLine = result.get(0);
                // In -H mode the first column holds thread ids; replaceAll renames every PID
                // occurrence in the header line.
                titleLine = titleLine.replaceAll("PID", "THREADID");
                String[] titles = titleLine.split(" ");
                for (String title : titles) {
                    if (StringUtils.isNotEmpty(title)) {
                        realTitles.add(title);
                    }
                }
                List<List<String>> realValues = new ArrayList<>(16);
                for (int i = 1; i < size; i++) {
                    List<String> tempList = new ArrayList<>(16);
                    // A blank trailing line gives an empty list, which is still added as a row.
                    String[] values = result.get(i).split(" ");
                    for (String value : values) {
                        if (StringUtils.isNotEmpty(value)) {
                            tempList.add(value);
                        }
                    }
                    // 去掉USER和命令, 命令太长
                    if (tempList.size() > 1) {
                        // remove(1) shifts the later tokens left, then the last token, the
                        // command, is removed; a two-token row ends up empty.
                        tempList.remove(1);
                        tempList.remove(tempList.size() - 1);
                    }
                    realValues.add(tempList);
                }
                if (realTitles.size() > 1) {
                    // The title loses USER here and its last column through the subList below,
                    // matching the two removals made on each value row.
                    realTitles.remove(1);
                }
                response.put("threadTitle", realTitles.subList(0, realTitles.size() - 1));
                response.put("threadValue", realValues);
            }
            return response;
        } finally {
            process.getErrorStream().close();
            process.destroy();
        }

    }
}
