package com.norravia.deviceutils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class CommandUtil {

    /**
     * The holder class is initialised only on the first getSingleInstance call, so the instance is
     * built lazily and exactly once. Class initialisation in the JVM makes this thread-safe.
     */
    private static class SingletonHolder {
        private static final CommandUtil INSTANCE = new CommandUtil();
    }

    public static final CommandUtil getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    private CommandUtil() {

    }

    /**
     * SystemProperties is reached by reflection because it is not in the public SDK. Any failure,
     * including the class being absent, yields null rather than an exception.
     */
    public String getProperty(String property) {
        String propertyValue = null;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = SystemProperties.getMethod("get", String.class);
            Object object = getMethod.invoke(null, property);
            if (object != null) {
                propertyValue = (String) object;
            }
        } catch (Throwable t) {
            // ignore
        }
        return propertyValue;
    }

    /**
     * Runs the command by writing it to the stdin of a single sh process. Closing stdin ends the
     * shell's input so it exits. Stdout is read to its end before waitFor, and stderr is drained
     * on its own thread, so neither pipe can fill and block the shell. Returns stdout only, or
     * null if any exception occurs.
     */
    public String exec(String command) {
        BufferedInputStream bis = null;
        Process process = null;
        BufferedOutputStream bos = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            bos = new BufferedOutputStream(process.getOutputStream());
            bis = new BufferedInputStream(process.getInputStream());
            final BufferedInputStream err = new BufferedInputStream(process.getErrorStream());
            new Thread(() -> getStrFromBufferInputSteam(err)).start();
            bos.write(command.getBytes());
            bos.write('\n');
            bos.flush();
            bos.close();
            String result = getStrFromBufferInputSteam(bis);
            process.waitFor();
            return result;
        } catch (Exception e) {
            // do nothing
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    private static String getStrFromBufferInputSteam(BufferedInputStream bufferedInputStream) {
        if (null == bufferedInputStream) {
            return "";
        }
        int BUFFER_SIZE = 512;
        byte[] buffer = new byte[BUFFER_SIZE];
        StringBuilder result = new StringBuilder();
        try {
            int count = 0;
            // Reading stops at end of stream. Each chunk is decoded with the default charset.
            while ((count = bufferedInputStream.read(buffer)) > 0) {
                result.append(new String(buffer, 0, count));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
