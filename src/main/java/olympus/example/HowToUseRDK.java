/*
 * Runs a fixed sequence against an XML-RPC server through one configured client. It first requests
 * version information with no parameters and prints the reply's "result" entry. It then starts a
 * protocol by passing a single map whose execution type is manual. If that reply's "result" is
 * "OK", it prints the "wait" value and the "name" of each target.
 */
package olympus.example;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * RDKを直接利用し、RDK主要機能の実験を行うクラス
 */
public class HowToUseRDK {

    /**
     * An optional first argument replaces the built-in server URL, for example a different host's
     * /xmlrpc endpoint.
     */
    public static void main(String[] args) {
        // Only URL and XML-RPC errors are caught, so a reply of an unexpected shape throws a
        // ClassCastException out of main.
        try {
            // RDKへのプロキシクライアントを作る
            XmlRpcClient proxy = new XmlRpcClient();
            // XmlRpcのクライアント設定
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            // RDKのURLを設定: the first argument, if given, replaces the written address
            URL url = new URL(args.length > 0 ? args[0] : "http://10.11.112.118:8080/xmlrpc");

            // 設定にURLを設定
            config.setServerURL(url);

            // プロキシクライアントに設定をセットする
            proxy.setConfig(config);

            // 引数なしでRDK のバージョン情報を返すメソッドを実行
            Object result = proxy.execute("Maintenance.getVersion", Collections.emptyList());

            // 型を変換して代入
            Map<String, Object> result1 = (Map<String, Object>) result;

            // rdkのバージョン情報が取得できた事を確認する
            System.out.println(result1.get("result"));

            // startProtocol引数を設定するためのMapオブジェクト生成
            Map<String, Object> input = new HashMap<>();

            // startProtocol引数を設定
            input.put("executionType", "EXECUTION_TYPE_MANUAL_MAIN");

            // 手動実行タイプでプロトコルを開始するメソッドを実行
            result = proxy.execute("Protocol.startProtocol", Collections.singletonList(input));

            // startProtocolの返り値を特定の型に変換
            Map<String, Object> result2 = (Map<String, Object>) result;

            // プロトコルが開始できたかどうかの判定
            if (result2.get("result").equals("OK")) {

                // 返り値のwaitを確認
                System.out.println(result2.get("wait"));

                // 対象名リストのオブジェクトを受け取る
                Object[] objTargetNames = (Object[]) result2.get("targetName");

                // 各対象の名前を表示する
                for (Object objTargetName : objTargetNames) {
                    // Each element of the targetName array is cast to a map, so every element must
                    // be one.
                    Map<String, Object> mapTargetName = (Map<String, Object>) objTargetName;
                    System.out.println(mapTargetName.get("name"));
                }

            }

        } catch (MalformedURLException e) {
            // This is thrown while the URL is being built, before any call is sent.
            e.printStackTrace();
        } catch (XmlRpcException e) {
            // If either call fails, the remaining steps are skipped and main returns after
            // printing the trace.
            e.printStackTrace();
        }

    }
}
