/*
 * Demo peer that starts the messenger on port 8002 offering test/test2 and answers it by printing
 * and returning "hello". It then asks for test/test1 and shuts the messenger down as soon as
 * either a result or an error comes back.
 */
package rocks.imsofa.sjl;

import java.util.List;

public class Main2 {
    public static void main(String[] args) throws Exception {
        Messenger.getInstance().init(List.of(new ActionCommand("test", "test2")), 8002);
        Messenger.getInstance().registerActionCallback(new ActionCommand("test", "test2"), new ActionCallback() {
            @Override
            public String onExecute(ActionRequest request) {
                System.out.println("action2 executed");
                return "hello";
            }
        });
        // execute returns at once; the response or error is delivered later through this callback
        // on another thread, not by this call.
        Messenger.getInstance().execute(new ActionRequest(new ActionCommand("test", "test1"), "", true, Messenger.getInstance().getPort()), new ActionResultCallback() {
            @Override
            public void onResult(ActionRequest request, ActionResponse response) {
                System.out.println("response received: " + response.getResponseJson());
                Messenger.getInstance().shutdown();
            }

            @Override
            public void onError(ActionRequest request) {
                System.out.println("error!");
                Messenger.getInstance().shutdown();
            }
        });
    }
}
