package org.zalreria.nasimekaramat.consultation;

import org.zalreria.nasimekaramat.chat.ChatFragment;

/**
 * The conversation with the school's counsellor: the chat screen on its own endpoints.
 */
public class ConsultationFragment extends ChatFragment {

    @Override
    protected String getEndpoint() {
        return "consultation/get";
    }

    @Override
    protected String sendEndpoint() {
        return "consultation/send";
    }
}
