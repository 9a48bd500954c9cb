/*
 * Turns a gzip-compressed HTTP response body into a list of ResultBean objects and wraps the list
 * in a response of type 2. Type 2 is the only type that UnionProtocol's ConnectListener forwards.
 * The body is fully inflated into memory before XmlUtil parses it, so the whole decompressed
 * document must fit in memory.
 */
package com.sytadex.util.unionprotocol;

import com.sytadex.util.unionprotocol.protocol.ResultBean;
import com.sytadex.util.unionprotocol.protocol.XmlUtil;
import com.sytadex.utils.net.operator.StreamHttpOperator;
import com.sytadex.utils.net.request.THttpRequest;
import com.sytadex.utils.net.response.BasicResponse;
import com.sytadex.utils.net.response.IResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;

/**
 * 
 * 功能：获取Streaming方式获取服务器返回的信息
 * 
 *
 */
public class UnionDataHttpOperator extends StreamHttpOperator{
	@Override
	public IResponse operateHttpResponse(THttpRequest httpRequest,
			HttpResponse httpResponse) throws IllegalStateException, IOException {
		InputStream inputStream = httpResponse.getEntity().getContent();
		ArrayList<ResultBean> rList = new ArrayList<ResultBean>();
		parseHttpStreamData(inputStream, rList);
		return new BasicResponse(2, rList);
	}
	
	private void parseHttpStreamData(InputStream inputStream, ArrayList<ResultBean> rList) throws IOException {
		try {
			GZIPInputStream gzin = new GZIPInputStream(inputStream);
			// 先收集全部字节，避免多字节字符在块边界被截断
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			int count = 0;
			do {
				byte[] buffer = new byte[1024];
				count = gzin.read(buffer);
				if (count > 0) {
					byteBuffer.write(buffer, 0, count);
				}
			} while (count > 0);
			InputStream inputStream2 = new ByteArrayInputStream(byteBuffer.toByteArray());
			// Parsed results are appended to the list that operateHttpResponse passed in.
			XmlUtil.readResult(inputStream2, rList);
			inputStream2.close();
			gzin.close();
			gzin = null;
		}catch (IOException e) {
			e.printStackTrace();
			// The failure is printed and then rethrown, so callers of operateHttpResponse still
			// see read and decompression errors.
			throw e;
		}
	}

}
