/*
 * Sends an alarm notice as SMTP mail through javax.mail. execute reads the SMTP settings from a
 * system property and builds a Session, adding an Authenticator only when a user is given. It
 * addresses the message to the action's mail setting and sends it with Transport.send. The
 * four-argument execute lets a caller put prefix text before the shared SpiUtil description; the
 * ActionSpi form passes an empty prefix. Failures that throw an Exception come back as an Error
 * result instead of propagating.
 */
package kd.bos.ha.watch.action.spi;

import java.io.StringReader;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import kd.bos.encrypt.Encrypters;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.util.JSONUtils;

/**
 * Mails an alarm to the action's settings' "mail" through the SMTP server of ha.watch.mail
 * (properties text: host, port, user, password, from).
 */
public class EmailSpi implements ActionSpi {

    @Override
    public String getType() {
        // Matched against Action.actionType through WatchServer's spi map.
        return "Email";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        return execute(action, triggerData, alarm, "");
    }

    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm, String prefix) {
        String setting = System.getProperty("ha.watch.mail");
        if (setting == null) {
            // Checked before the try, so an unset property returns Error without parsing anything.
            return ActionExecResult.WithResult(ActionResultEnum.Error, "ha.watch.mail is not set");
        }
        try {
            StopServiceSpiConfig config = JSONUtils.cast(action.getConfig(), StopServiceSpiConfig.class, true);
            Properties smtp = new Properties();
            // The property is parsed as key=value lines, for example port=587 on its own line.
            smtp.load(new StringReader(setting));
            Properties props = new Properties();
            props.put("mail.smtp.host", smtp.getProperty("host"));
            props.put("mail.smtp.port", smtp.getProperty("port", "25"));
            String user = smtp.getProperty("user");
            Session session;
            // Without a user key, no auth property is set and the session sends without logging
            // in; with one, the password value goes through Encrypters.decode first.
            if (user != null) {
                props.put("mail.smtp.auth", "true");
                String password = Encrypters.decode(smtp.getProperty("password"));
                session = Session.getInstance(props, new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password);
                    }
                });
            } else {
                session = Session.getInstance(props);
            }
            MimeMessage message = new MimeMessage(session);
            // The sender falls back to the user name when there is no from key.
            message.setFrom(new InternetAddress(smtp.getProperty("from", user)));
            // InternetAddress.parse takes a comma-separated list, so the mail setting may name
            // several recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(config.getMail()));
            message.setSubject("HA watch: " + alarm.getName(), "UTF-8");
            // The body is the prefix followed by the SpiUtil description, set as UTF-8 like the
            // subject.
            message.setText(prefix + SpiUtil.GetAlarmMsgDesc(triggerData, alarm), "UTF-8");
            Transport.send(message);
            return ActionExecResult.WithResult(ActionResultEnum.Success, "");
        } catch (Exception e) {
            // A JSON parse failure, an address error or an SMTP error all land here as Error
            // carrying the exception's message.
            return ActionExecResult.WithResult(ActionResultEnum.Error, "send mail error: " + e.getMessage());
        }
    }
}
