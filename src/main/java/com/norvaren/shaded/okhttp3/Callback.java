package com.norvaren.shaded.okhttp3;

import java.io.IOException;

/**
 * 请求完成回调
 *
 * <p>用于接收 {@link Call} 的完成或失败结果。回调可能在后台 IO 线程上触发。
 *
 * <p>示例：从服务器异步下载内容并输出到标准输出；
 * <pre>{@code
 * Request request = new Request.Builder()
 *     .url("http://files.example/helloworld.txt")
 *     .build();
 *
 * client.newCall(request).enqueue(new Callback() {
 *   @Override public void onFailure(Call call, IOException e) {
 *     e.printStackTrace();
 *   }
 *
 *   @Override public void onResponse(Call call, Response response) throws IOException {
 *     try (ResponseBody responseBody = response.body()) {
 *       if (!response.isSuccessful()) {
 *         throw new IOException("Unexpected code " + response);
 *       }
 *
 *       Headers responseHeaders = response.headers();
 *       for (int i = 0, size = responseHeaders.size(); i < size; i++) {
 *         System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
 *       }
 *
 *       System.out.println(responseBody.string());
 *     }
 *   }
 * });
 * }</pre>
 */
public interface Callback {
    /** 底层异常或意外响应导致调用失败时触发。 */
    void onFailure(Call call, IOException e);

    /**
     * 成功收到 HTTP 响应（通过 {@link Response}）时触发。读取响应体时仍可能进行网络 IO，
     * 流内异常仍可能以 {@link IOException} 抛出。
     */
    void onResponse(Call call, Response response) throws IOException;
}
