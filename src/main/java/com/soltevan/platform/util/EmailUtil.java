/*
 * Sends one HTML email with jodd mail through an SMTP server whose host, user and password are
 * read from myconfig.properties. The SMTP user also serves as the sender address.
 */
package com.soltevan.platform.util;

import com.jfinal.kit.Prop;
import com.jfinal.kit.PropKit;

import java.util.HashMap;

import jodd.mail.Email;
import jodd.mail.SendMailSession;
import jodd.mail.SmtpServer;

/**
 * 邮件操作类
 *
 */
public class EmailUtil {
    public static HashMap<String,String> safeCode=new HashMap<>();//验证码存放

    /**
     * 发送邮件
     * @param to
     * @param subject
     * @param html
     * @return
     */
    public static boolean send(String to,String subject,String html){
        Prop prop= PropKit.use("myconfig.properties");
        // create a mail message
        final Email email = Email.create()
        .from(prop.get("smtpUser"))
        .to(to)
        .subject(subject)
        .addHtml(html);
        // an SMTP mail server
        SmtpServer smtpServer = SmtpServer.create(prop.get("smtpServer"))
        .authenticateWith(prop.get("smtpUser"), prop.get("smtpPassword"));
        // using jodd mail session
        SendMailSession session = smtpServer.createSession();
        // The session is opened before the try, so the finally block closes only a session that
        // opened; a send failure still closes it and then propagates.
        session.open();
        try {
            session.sendMail(email);
        } finally {
            session.close();
        }
        // Reached only when sendMail did not throw, so the method either returns true or throws.
        return true;
    }
    public static void main(String[] args) {
        EmailUtil.send("recipient@mail.example","你好","<h1>测试一下</h1>");
    }
}
