/*
 * Uploads files over SFTP with JSch, keeping one connected client per thread. getInstance returns
 * the thread's cached client while its channel is connected and builds a new one otherwise. The
 * constructor opens the session and the SFTP channel at once. put then walks from the root to the
 * target directory, creating missing folders, and uploads the file.
 */
package com.soltevan.platform.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFTPUtil {

    private static final Logger log = LoggerFactory.getLogger(SFTPUtil.class);

    /**
     * Holds one instance per thread; the host and credentials of a later getInstance call are
     * ignored while the cached channel stays connected.
     */
    private static ThreadLocal<SFTPUtil> sftpLocal = new ThreadLocal<>();

    public static final String SFTP = "sftp";

    private ChannelSftp channel;

    private Session session;

    public static SFTPUtil getInstance(String userName, String password, String host, int port) {
        SFTPUtil sftpUtil = sftpLocal.get();
        if (null == sftpUtil || !sftpUtil.isConnected()) {
            // 断开被替换实例的会话
            if (null != sftpUtil && null != sftpUtil.session) {
                // The old session is disconnected before it is replaced, so its connection is not
                // left open.
                sftpUtil.session.disconnect();
            }
            sftpLocal.set(new SFTPUtil(userName, password, host, port));
        }
        return sftpLocal.get();
    }

    private SFTPUtil(String userName, String password, String host, int port) {
        try {
            init(userName, password, host, port);
        } catch (Exception e) {
            // Connection and login failures become unchecked exceptions; because the throw comes
            // before sftpLocal.set, the thread's previous entry stays in place.
            throw new RuntimeException(e);
        }
    }

    private void init(String userName, String password, String host, int port) throws Exception {
        JSch jsch = new JSch();
        session = jsch.getSession(userName, host, port);
        session.setPassword(password);

        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);
        session.setTimeout(60000);
        session.connect();
        channel = (ChannelSftp) session.openChannel(SFTP);
        channel.connect();

        if (log.isInfoEnabled()) {
            log.info("Connected successfully to sftpHost = {}, sftpUserName={}", host, userName);
        }
    }

    private boolean isConnected() {
        return null != channel && channel.isConnected();
    }

    public void put(String src, String dst) {
        try {
            log.info("Put file from local {} to server {}", src, dst);

            String dir = dst.substring(0, dst.lastIndexOf("/"));
            String[] folders = dir.split("/");
            // Starting from / makes each relative cd resolve from the root, whatever directory
            // earlier calls left the channel in.
            channel.cd("/");
            // 逐级进入目标目录，不存在则创建
            for (String folder : folders) {
                if (folder.length() > 0) {
                    try {
                        channel.cd(folder);
                    } catch (SftpException e) {
                        log.info("make dir " + folder);
                        channel.mkdir(folder);
                        channel.cd(folder);
                    }
                }
            }

            // With an absolute dst the upload does not depend on the current directory; the walk
            // only makes sure the folders exist.
            channel.put(src, dst);
            if (log.isInfoEnabled()) {
                log.info("Put file successfully from local {} to server {}", src, dst);
            }
        } catch (SftpException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        SFTPUtil sftpClient = SFTPUtil.getInstance("user1", "<password>", "192.168.5.122", 22);
        sftpClient.put("D:/workspace/fsm5/src/main/webapp/publish/df6cde1d3fd54235831488629a71993e/index.html", "/home/user1/www/a/b/df6cde1d3fd54235831488629a71993e/index.html");
    }

}
