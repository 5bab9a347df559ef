/*
 * Sends the msg parameter as a text message to every session in SessionManager, over the session's
 * channel rather than MQTT. Each message is addressed to the session's account and carries the
 * fixed sender PUSH_ADMIN.
 */
package com.ai.ipu.push.server.action.send;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.session.Session;
import com.ai.ipu.push.server.session.SessionManager;
import com.ai.ipu.push.server.message.TextMessage;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.Collection;

public class SendAllAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        String content = params.getString("msg");

        Collection<Session> sessions = SessionManager.getInstance().getSessions();
        for (Session session : sessions) {
            TextMessage textMessage = new TextMessage();
            textMessage.setContent(content);
            textMessage.setReceiver(session.getAccount());
            textMessage.setSender("PUSH_ADMIN");
            // The message goes out as its toString text followed by CRLF, so each message written
            // to the channel ends with a line break.
            session.getChannel().writeAndFlush(
                    textMessage + "\r\n");
        }

        IData result = new DataMap();
        result.put("msg", "发送推送任务成功");
        return result;
    }
}
