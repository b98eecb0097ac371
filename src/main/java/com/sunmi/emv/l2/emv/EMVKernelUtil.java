/*
 * Converts terminal settings and hex TLV strings for AIDs, CAPKs and revocation entries into the
 * EMV kernel's parameter structs, sends them through EmvManagerWrapper to be updated, deleted or
 * cleared, and reads or writes single kernel tags by operation code. Public methods parse the
 * string once with TLVUtils.buildTLVMap and pass the map to private converters. Each converter
 * fills a struct from tag values with fallbacks and wraps it in an EmvParameterTlv that carries a
 * type code and the struct size from SPSizeUtil. Multi-table AID operations run in a fixed order
 * and return the first negative kernel code, and PreferencesUtil flags decide whether the AidParam
 * and AidParamAll tables take part. A database lookup picks the best-matching AID for
 * per-transaction writes, and prefix tables map AIDs to kernel types and kernel IDs.
 */
package com.sunmi.emv.l2.emv;

import android.text.TextUtils;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_AidParam;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_AidParamAll;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_Capk;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_PreParamEP;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_RevocList;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_TermAidList;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_TermParam;
import com.sunmi.emv.l2.c.bean.Emv_AidParam;
import com.sunmi.emv.l2.c.bean.Emv_AidParamAll;
import com.sunmi.emv.l2.c.bean.Emv_Capk;
import com.sunmi.emv.l2.c.bean.Emv_PreParamEP;
import com.sunmi.emv.l2.c.bean.Emv_RevocList;
import com.sunmi.emv.l2.c.bean.Emv_TermAidList;
import com.sunmi.emv.l2.c.bean.Emv_TermParam;
import com.sunmi.emv.l2.c.bean.Enum_Emv_Dat_Op;
import com.sunmi.emv.l2.c.bean.Enum_Emv_Param_Type;
import com.sunmi.emv.l2.db.DBBusiness;
import com.sunmi.emv.l2.db.table.AID;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.manager.SystemManagerWrapper;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.tuple.Tuple;
import com.sunmi.emv.l2.tuple.TupleUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.SPSizeUtil;
import com.sunmi.emv.l2.utils.Utility;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * internal class 
 *
 */
public final class EMVKernelUtil {
	
	/**
	 * Log tag for every LogUtil call in this class except the timing logs in the TermAidList and
	 * AidParam converters, which use the literal "tag".
	 */
	private static final String TAG = "EMVKernelUtil";
	
	private EMVKernelUtil() {
		// Throwing here, rather than only keeping the constructor private, also stops reflective
		// instantiation of this static-only holder.
		throw new AssertionError("create instanceof EMVKernelUtil is prohibited");
	}

	//////////以下是操作EMV内核参数的方法//////////
	
	
	
	/**
	 * 向内核写入终端参数
	 * @param emvTermParam
	 * @return
	 */
	public static int writeTermParamToKernel(EmvTermParam emvTermParam){
		// The TLV wrapper needs both the struct and its size, so both are built first; a null
		// emvTermParam makes createEmv_TermParam throw before any kernel call.
		Tuple<Emv_TermParam, Integer> tuple = createEmv_TermParam(emvTermParam);
		LogUtil.e(TAG, "终端参数结构体长度"+tuple.b);
		EmvParameterTlv_TermParam tlvTermParam = new EmvParameterTlv_TermParam.Builder().
				tag(Enum_Emv_Param_Type.TYPE_TERMPARAM.getCode()).
				emv_termParam(tuple.a)
				.length(tuple.b).build();
		Result<EmvParameterTlv_TermParam> result = 
				EmvManagerWrapper.emvParamData_TermParam(Enum_Emv_Dat_Op.OP_UPDATE, tlvTermParam);
		// A negative code is logged, but the kernel's code is returned unchanged in every case, so
		// a successful write returns whatever non-negative value the kernel reports.
		if(result.getCode()<0){LogUtil.e(TAG, "储存终端参数出错,errorCode："+result.getCode());}
		return result.getCode();
	}


	/**
	 * 将emvTermParam 转换为成相应的Emv_TermParam 
	 * @param emvTermParam
	 * @return 返回一个Emv_TermParam 以及该Emv_TermParam的大小（结构体的长度）这里的结构体的长度不是byte数组的长度
	 */
	private static Tuple<Emv_TermParam, Integer> createEmv_TermParam(EmvTermParam emvTermParam) {
		// Null input is rejected up front; the other fields are decoded as given, and only 9F35,
		// currencyCode, currencyExp and accountType get fallbacks.
		if(emvTermParam == null){
			throw new IllegalArgumentException("参数emvTermParam不能为空");
		}
		final byte[] ifDsnTemp = ByteUtil.hexString2Bytes(emvTermParam.tag9F1E);		
		final byte[] tag9F33 = ByteUtil.hexString2Bytes(emvTermParam.tag9F33);
		// Terminal type takes only the first decoded byte and falls back to hex "22" (the single
		// byte 0x22) when tag9F35 is null or empty. termAIP becomes {0x08,0x00} when the flag is
		// set and {0x00,0x00} otherwise. "%12s" and "%8s" left-pad ectTlVal and TTQ with spaces
		// before decoding, so a 12-digit limit yields 6 bytes and an 8-hex-digit TTQ yields 4. If
		// decoding gives an empty array, currencyCode falls back to two zero bytes and currencyExp
		// and accountType fall back to 0.
		Emv_TermParam result = new Emv_TermParam.Builder().
				ifDsn(ifDsnTemp). 						//tag9F1E接口设备序列号
				terminalType(ByteUtil.hexString2Bytes(
						TextUtils.isEmpty(emvTermParam.tag9F35)?
								"22":emvTermParam.tag9F35)[0]).  //tag9F35终端类型
				countryCode(ByteUtil.hexString2Bytes(
						emvTermParam.tag9F1A)).	//终端国家代码9F1A
				forceOnline(boolean2Byte(emvTermParam.forceOnline)). 		//强制联机标志
				getDataPIN(boolean2Byte(emvTermParam.getDataPIN)).		//是否支持获取密文PIN标志
				surportPSESel(boolean2Byte(emvTermParam.surportPSESel)). 	//是否支持PSE选择标志
				useTermAIPFlg(boolean2Byte(emvTermParam.useTermAIPFlg)).
				
				// byte[i]和boolean转换到(byte_t) 
				termAIP(new byte[]{(byte)(emvTermParam.termAIP?0x08:0x00),0}).  //终端AIP
				
				bypassAllFlg(boolean2Byte(emvTermParam.bypassAllFlg)).
				bypassPin(boolean2Byte(emvTermParam.bypassPin)).	  //是否支持输密码跳过标志
				batchCapture(boolean2Byte(emvTermParam.batchCapture)). //是否支持批量数据捕获标志
				ectSiFlg(boolean2Byte(emvTermParam.ectSiFlg)).   //电子现金交易指示存在标志
				ectSiVal(boolean2Byte(emvTermParam.ectSiVal)).   //电子现金交易指示值标志
				ectTlFlg(boolean2Byte(emvTermParam.ectTlFlg)).   //电子现金终端交易限额存在标志
	            ectTlVal(ByteUtil.hexString2Bytes(
	            		Utility.formatMsgWithEnglishLocale("%12s", emvTermParam.ectTlVal))).
				capability(tag9F33). //终端性能 9F33
				addCapability(ByteUtil.hexString2Bytes(emvTermParam.tag9F40)). //附加终端参数 9F40
				scriptMode(boolean2Byte(emvTermParam.scriptMode)). //脚本模式标志
				adviceFlag(boolean2Byte(emvTermParam.adviceFlag)). //处理通知标志
				isSupportSM(boolean2Byte(emvTermParam.isSupportSM)).
				isSupportTransLog(boolean2Byte(emvTermParam.isSupportTransLog)).
				isSupportMultiLang(boolean2Byte(emvTermParam.isSupportMultiLang)).
				isSupportExceptFile(boolean2Byte(emvTermParam.isSupportExceptFile)).
				isSupportAccountSelect(boolean2Byte(emvTermParam.isSupportAccountSelect)).
				TTQ(ByteUtil.hexString2Bytes(
						Utility.formatMsgWithEnglishLocale("%8s", emvTermParam.TTQ))).
				IsReadLogInCard(boolean2Byte(emvTermParam.IsReadLogInCard)).
				currencyCode(getByteArrayValue(ByteUtil.hexString2Bytes(emvTermParam.currencyCode), new byte[2])).
				currencyExp(getByteValue(ByteUtil.hexString2Bytes(emvTermParam.currencyExp), (byte)0)).
				accountType(getByteValue(ByteUtil.hexString2Bytes(emvTermParam.accountType), (byte)0)).
				build();
		// The paired integer is the struct size computed by SPSizeUtil, which the TLV length field
		// expects, not the length of any byte array.
		return TupleUtil.tuple(result, SPSizeUtil.getBeanSize(result));
	}
	


	/**
	 * 向内核写入aidStr,成功返回0，否则返回错误码
	 * @param aid
	 * @return
	 */
	public static int writeAidToKernel(String aid){
		// The string is parsed once, and the same map feeds all four converters, so every table
		// receives values from one parse.
		Map<String,TLV> tlvMap = TLVUtils.buildTLVMap(aid);
		//保存到AidParam
		if(PreferencesUtil.getDownloadAidParam()){
			EmvParameterTlv_AidParam aidParam = strAid2EmvTlvAidParam(tlvMap);
			if(aidParam!=null){
				LogUtil.e(TAG, " Aid Param 结构体长度 "+aidParam.getLength());
				Result result = EmvManagerWrapper.emvParamData_AidParam(Enum_Emv_Dat_Op.OP_UPDATE, aidParam);
				if(result.getCode()<0){
					LogUtil.e(TAG, "储存AID Param出错,errorCode："+result.getCode());
					return result.getCode();
				}
			}
		}
		
		//保存到PreParamEP
		EmvParameterTlv_PreParamEP preParamEP = createEmvParameterTlv_PreParamEP(tlvMap);
		// PreParamEP is null when DFC10B's first byte is 0x01; such an AID skips this table but
		// still reaches TermAidList below.
		if(preParamEP!=null){
			LogUtil.e(TAG, "preParamsEP 结构体长度 "+preParamEP.getLength());
			Result result = EmvManagerWrapper.emvParamData_PreParamEP(Enum_Emv_Dat_Op.OP_UPDATE, preParamEP);
			if(result.getCode()<0){
				LogUtil.e(TAG, "保存PreParamEP出错,errorCode："+result.getCode());
				return result.getCode();
			}
		}
		//保存到TermAidList
		EmvParameterTlv_TermAidList aidList = strAid2EmvTlvTermAidList(tlvMap);
		if(aidList!=null){
			LogUtil.e(TAG, " aid list 结构体长度 "+aidList.getLength());
			Result result = EmvManagerWrapper.emvParamData_TermAidList(Enum_Emv_Dat_Op.OP_UPDATE, aidList);
			if(result.getCode()<0){
				LogUtil.e(TAG, "储存AIDList出错,errorCode："+result.getCode());
				return result.getCode();
			}
		}
		//保存到termAidParamAll
		if(PreferencesUtil.getDownloadAidParamAll()){
			// This converter also returns null when DFC10B's first byte is 0x01, so such an AID
			// gets no AidParamAll entry.
			EmvParameterTlv_AidParamAll aidParamAll = strAid2EmvTermAidAll(tlvMap);
			if(aidParamAll!=null){
				LogUtil.e(TAG,Utility.formatMsgWithEnglishLocale("aidParamAll结构体长度：%d",aidParamAll.getLength()));
				Result result = EmvManagerWrapper.emvParamData_AidParamAll(Enum_Emv_Dat_Op.OP_UPDATE, aidParamAll);
				if(result.getCode()<0){
					LogUtil.e(TAG, "保存TermAidParamAll出错,errorCode："+result.getCode());
					return result.getCode();
				}
			}
		}
		// Tables skipped by a preference or by a null converter result do not change this 0.
		return 0;
	}



	/**
	 * 从内核中删除指定的AID参数
	 * @param aid
	 * @return
	 */
	public static int deleteAidFromKernel(String aid){
		
		// Deletion builds the same structs as writing and sends them with OP_DEL, so the string
		// must carry the identifying tags used to write the entry; the PreParamEP converter reads
		// 9F06 unconditionally.
		Map<String,TLV> tlvMap = TLVUtils.buildTLVMap(aid);
		
		//删除PreParamEP
		EmvParameterTlv_PreParamEP preParamEP = createEmvParameterTlv_PreParamEP(tlvMap);
		if(preParamEP!=null){
			LogUtil.e(TAG, "preParamsEP 结构体长度 "+preParamEP.getLength());
			Result result = EmvManagerWrapper.emvParamData_PreParamEP(Enum_Emv_Dat_Op.OP_DEL, preParamEP);
			if(result.getCode()<0){
				LogUtil.e(TAG, "删除PreParamEP出错,errorCode："+result.getCode());
				return result.getCode();
			}
		}
		
		//删除TermAidList
		EmvParameterTlv_TermAidList aidList = strAid2EmvTlvTermAidList(tlvMap);
		if(aidList!=null){
			Result result = EmvManagerWrapper.emvParamData_TermAidList(Enum_Emv_Dat_Op.OP_DEL, aidList);
			if(result.getCode()<0){
				LogUtil.e(TAG, "删除AidList出错,errorCode："+result.getCode());
				return result.getCode();
			}
		}
		
		//删除AidParam
		EmvParameterTlv_AidParam aidParam = strAid2EmvTlvAidParam(tlvMap);
		if(aidParam!=null){
			Result result = EmvManagerWrapper.emvParamData_AidParam(Enum_Emv_Dat_Op.OP_DEL, aidParam);
			if(result.getCode()<0){
				LogUtil.e(TAG, "删除AidParam出错,errorCode："+result.getCode());
				return result.getCode();
			}
		}
		
		//删除AidParamAll
		if(PreferencesUtil.getDownloadAidParamAll()){
			EmvParameterTlv_AidParamAll aidParamAll = strAid2EmvTermAidAll(tlvMap);
			if(aidParamAll!=null){
				LogUtil.e(TAG,Utility.formatMsgWithEnglishLocale("aidParamAll结构体长度：%d",aidParamAll.getLength()));
				Result result = EmvManagerWrapper.emvParamData_AidParamAll(Enum_Emv_Dat_Op.OP_DEL, aidParamAll);
				if(result.getCode()<0){
					LogUtil.e(TAG, "删除AidParamAll出错,errorCode："+result.getCode());
					return result.getCode();
				}
			}
		}
		
		// 0 is returned once every applicable deletion has reported a non-negative code.
		return 0;
	}




	/**
	 * 清除所有内核Aid
	 * @return
	 */
	public static int clearKernelAid(){
		//清除preParamEP
		EmvParameterTlv_PreParamEP preParamEP = new EmvParameterTlv_PreParamEP.Builder().
				tag(Enum_Emv_Param_Type.TYPE_PREPARAMEP.getCode()).
				emv_preParamEP(null).build();
		// Each clear request carries only the type tag and a null struct, with no length, so
		// nothing in it identifies a single entry.
		Result result = EmvManagerWrapper.emvParamData_PreParamEP(Enum_Emv_Dat_Op.OP_CLEAR, preParamEP);
		if(result.getCode()<0){
			LogUtil.e(TAG, "清除PreParamEP出错,errorCode:"+result.getCode());
			return result.getCode();
		}
		//清除aid列表以及AID参数
		EmvParameterTlv_TermAidList aidList = new EmvParameterTlv_TermAidList.Builder().
				tag(Enum_Emv_Param_Type.TYPE_TERMAIDLIST.getCode()).emv_termAidList(null).build();
		// Clears run in the order PreParamEP, TermAidList, AidParam, then AidParamAll when its
		// preference is on; a negative code stops the clears that remain.
		result = EmvManagerWrapper.emvParamData_TermAidList(Enum_Emv_Dat_Op.OP_CLEAR, aidList);
		if(result.getCode()<0){LogUtil.e(TAG, "清除AidList出错,errorCode："+result.getCode());return result.getCode();}
		EmvParameterTlv_AidParam aidParam = new EmvParameterTlv_AidParam.Builder()
		.tag(Enum_Emv_Param_Type.TYPE_AIDPARAM.getCode()).emv_aidParam(null).build();
		result = EmvManagerWrapper.emvParamData_AidParam(Enum_Emv_Dat_Op.OP_CLEAR, aidParam);
		if(result.getCode()<0){LogUtil.e(TAG, "清除AidParam出错,errorCode："+result.getCode());return result.getCode();}
		//清除AidParamAll
		if(PreferencesUtil.getDownloadAidParamAll()){
			EmvParameterTlv_AidParamAll aidParamAll = new EmvParameterTlv_AidParamAll.Builder().
					tag(Enum_Emv_Param_Type.TYPE_AIDPARAMALL.getCode()).emv_aidParamAll(null).build();
			result = EmvManagerWrapper.emvParamData_AidParamAll(Enum_Emv_Dat_Op.OP_CLEAR, aidParamAll);
			if(result.getCode()<0){LogUtil.e(TAG, "清除AidParamAll出错,errorCode:"+result.getCode());return result.getCode();}
		}
		return 0;
	}


	/**
	 * 在数据库中， 查找最优的AID, 然后写入到EMV内核中
	 * @param tag9F06Value 9F06
	 * @param tagDFC10BValue DFC10B
	 * @param tagDFC10CValue DFC10C
	 * @return 
	 */
	public static int writeOptimalAidParamToKernel(String tag9F06Value,String tagDFC10BValue, String tagDFC10CValue){
		// Looks up the stored AID that best matches the card's 9F06 and DFC10B/DFC10C, serializes
		// it back to a TLV hex string with AID.toTlvString, and writes only the AidParam table.
		long start =System.currentTimeMillis();
		AID aid = getOptimalAidParam(tag9F06Value,tagDFC10BValue, tagDFC10CValue);
		long end =System.currentTimeMillis();
		LogUtil.e(TAG, "getOptimalAidParam time:"+(end-start));
		// When no row matches, the method returns 0, the same value as a successful write, so
		// callers cannot tell the two apart from the result.
		if(aid==null){
			LogUtil.e(TAG, "写AID到内核--->无法从数据库中找到匹配的AID");
			return 0;//没有找到合适的aid
		}else{//将aid转换为TLV的hex格式
			String hexAid = aid.toTlvString();
			LogUtil.e(TAG, "写AID到内核--->数据库中找到匹配的AID---->"+hexAid);
			return writeAidParamToKernel(hexAid);
		}
		
	}


	/**
	 * 获取最优的aid
	 * @param hex9F06
	 * @param hexDFC10B
	 * @param hexDFC10C
	 * @return
	 */
	private static AID getOptimalAidParam(String hex9F06, String hexDFC10B,String hexDFC10C){
		long start = System.currentTimeMillis();
		String sql;
		String[] args;
		// The EP query is used only when the EP preference is on and DFC10B is exactly "02", and
		// it also requires an exact DFC10C match. hexDFC10B is dereferenced here, so callers must
		// pass a non-null value.
		if(PreferencesUtil.getSupportEP()&&hexDFC10B.equals("02")){
			// instr(?, aid_9F06)>0 keeps rows whose stored AID occurs anywhere inside the card's
			// 9F06. Sorting by length descending then puts the longest, most specific, stored AID
			// first. Example: with hex9F06 "A0000000031010" and rows "A000000003" and
			// "A0000000031010", the second row wins. Rows whose DFC10B is "00" or empty match any
			// requested DFC10B.
			sql = Utility.formatMsgWithEnglishLocale(
					"select %s from AID where instr(?,aid_9F06)>0 and (aid_DFC10B=? or aid_DFC10B='00' or aid_DFC10B='') "
							+ "and (aid_DFC10C=?) order by length(aid_9F06) desc limit 1",
					AID.getRawSelectColumnsSql()
					);
			args = new String[]{
					String.valueOf(hex9F06),
					String.valueOf(hexDFC10B),
					String.valueOf(hexDFC10C)
			};
		}else{
			// This query has no DFC10C filter, and AIDs of equal length are ordered by descending
			// _id, so the row with the highest _id is returned.
			sql = Utility.formatMsgWithEnglishLocale(
					"select %s from AID where instr(?,aid_9F06)>0 and (aid_DFC10B=? or aid_DFC10B='00' or aid_DFC10B='') order by length(aid_9F06) desc, _id desc limit 1",
					AID.getRawSelectColumnsSql()
					);
			args = new String[]{
					String.valueOf(hex9F06),
					String.valueOf(hexDFC10B)
			};
		}
		
		LogUtil.e(TAG, "数据库中查询Aid sql："+sql+" args:"+Arrays.toString(args));
		// Both queries use limit 1, so at most one row comes back; an empty result yields null.
		List<AID> aids = DBBusiness.instance().rawQuery(AID.class, sql,args);
		long end = System.currentTimeMillis();
		LogUtil.e(TAG, "数据库中查询Aid time："+(end-start));
		if(!CollectionUtil.isEmpty(aids)){
			return aids.get(0);
		}
		return null;
	}
	
	/**
	 * 向内核写入AIDParam,成功返回0，否则返回错误码
	 * @param aid
	 * @return
	 */
	private static int writeAidParamToKernel(String aid){
		// Only AidParam is updated here, whatever the download preference says; the kernel code is
		// returned as it comes, and negative codes are also logged.
		Map<String,TLV> tlvMap = TLVUtils.buildTLVMap(aid);
		EmvParameterTlv_AidParam aidParam = strAid2EmvTlvAidParam(tlvMap);
		LogUtil.e(TAG, " Aid Param 结构体长度 "+aidParam.getLength());
		Result result = EmvManagerWrapper.emvParamData_AidParam(Enum_Emv_Dat_Op.OP_UPDATE, aidParam);
		if(result.getCode()<0)LogUtil.e(TAG, "储存AID Param出错,errorCode："+result.getCode());
		return result.getCode();
	}
	
	/**
	 * 从内核读取数据
	 * @param opCode
	 * @param tags
	 * @return
	 */
	public static Result<byte[]> readKernelData(int opCode, String[] tags){
		// An empty tag array is rejected. The tags are concatenated as hex without lengths or
		// values, so {"9F26","9F27"} becomes "9F269F27", which is 4 bytes.
		if(CollectionUtil.isEmpty(tags)){
			throw new IllegalArgumentException("param tags shouldn't be empty");
		}
		StringBuilder sb = new StringBuilder();
		for(String tag:tags){
			sb.append(tag);
		}
		byte[] tlvData = ByteUtil.hexString2Bytes(sb.toString());
		// opCode selects the query operation: 1 to 13 map to the per-kernel query ops as written,
		// 104 selects OP_ENCRYPT_PAN, and any other value, including 0, falls back to OP_QUERY.
		if(opCode==1){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_PAYPASS, tlvData);
		}else if(opCode==2){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_PAYWAVE, tlvData);
		}else if(opCode==3){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_MIR, tlvData);
		}else if(opCode==4){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_PAGO, tlvData);
		}else if(opCode==5){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_JCB, tlvData);
		}else if(opCode==6){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_PURE, tlvData);
		}else if(opCode==7){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_AE, tlvData);
		}else if(opCode==8){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_FLASH, tlvData);
		}else if(opCode==9){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_DPAS, tlvData);
		}else if(opCode==10){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_RUPAY, tlvData);
		}else if(opCode==11){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_EFTPOS, tlvData);
		}else if(opCode==104){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_ENCRYPT_PAN, tlvData);
		}else if(opCode==13){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_CPACE, tlvData);
		}else if(opCode ==12){
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY_CT_DPAS, tlvData);
		}else{
			return EmvManagerWrapper.emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY, tlvData);
		}
	}
	
	
	/**
	 * 按标签写内核数据
	 * @param opCode
	 * @param tags
	 * @param hexValues
	 * @return
	 */
	public static Result setKernelData(int opCode, String[] tags, String[] hexValues){
		StringBuilder sb = new StringBuilder();
		// opCode 106 sends only the concatenated tags with OP_SET_NOT_PRESENT and never reads
		// hexValues.
		if(opCode==106){
			for(String tag:tags){
				sb.append(tag);
			}
			//only the tags are joined, no values
			byte[] tagList = ByteUtil.hexString2Bytes(sb.toString());
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_SET_NOT_PRESENT, tagList);
		}else{
			// Every other opCode builds one TLV per tag/value pair, pairing tags[i] with
			// hexValues[i], so hexValues needs at least tags.length entries.
			for(int i=0;i<tags.length;i++){
				//build a tlv record with tag and hexValue
				TLV tlv = new TLV(tags[i],hexValues[i]);
				sb.append(tlv.recoverToHexStr());
			}
		}
		// For opCode 101, the whole concatenated TLV list becomes the value of a single DF8203
		// TLV, and the buffer is reset so that only the wrapper remains. An empty list is not
		// wrapped. 101 matches no branch below, so it is sent with plain OP_UPDATE.
		if(opCode==101&&sb.length()>0){
				//wrap all these tags using 'tag 0xDF8203' as the top level tag
				TLV tlvDF8203 = new TLV("DF8203",sb.toString());
				//don't forget to clear the previous tlv string used to build tlvDF8203
				sb.delete(0, sb.length());
				sb.append(tlvDF8203.recoverToHexStr());
		}
		byte[] tlvData = ByteUtil.hexString2Bytes(sb.toString());
		//using EmvManagerWrapper to update those special tag to kernel
		if(opCode==1 || opCode==105){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_PAYPASS, tlvData);
		}else if(opCode==2){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_PAYWAVE, tlvData);
		}else if(opCode==3){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_MIR, tlvData);
		}else if(opCode==4){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_PAGO, tlvData);
		}else if(opCode==5){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_JCB, tlvData);
		}else if(opCode==6){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_PURE, tlvData);
		}else if(opCode==7){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_AE, tlvData);
		}else if(opCode==8){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_FLASH, tlvData);
		}else if(opCode==9){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_DPAS, tlvData);
		}else if(opCode==10){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_RUPAY, tlvData);
		}else if(opCode==11){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_EFTPOS, tlvData);
		}else if(opCode==102){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_ADD_SELF_DEFINE_TAG, tlvData);
		}else if(opCode==103){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_DEL_SELF_DEFINE_TAG, tlvData);
		}else if(opCode==13){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_CPACE, tlvData);
		}else if(opCode==12){
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_CT_DPAS, tlvData);
		}else{
			return EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE, tlvData);
		}
		
		
	}
	
	
	////////////////////下面是辅助方法//////////////
	/**
	 * 将AID的TLV转换为EmvParameterTlv_PreParamEP
	 * @param tlvMap
	 * @return
	 */
	private static EmvParameterTlv_PreParamEP createEmvParameterTlv_PreParamEP(Map<String, TLV> tlvMap) {
		// A null or empty map is rejected; 9F06 is read below without a null check, so the map
		// must contain it.
		if(tlvMap==null||tlvMap.isEmpty()){
			throw new IllegalArgumentException("param aid shouldn't be null");
		}
		
		TLV tlvDFC10B = tlvMap.get("DFC10B");
		// getTlvValue takes the first decoded byte, so a DFC10B of "01" returns null here, while a
		// missing, empty or other value goes on to build the entry.
		if(getTlvValue(tlvDFC10B,  (byte)0x00)==1){//如果该AID不支持EP,则不需要创建PreParamEP
			return null;
		}
		
		Emv_PreParamEP _defPreParamEP = new Emv_PreParamEP.Builder().build();
		// aidLen is the decoded byte count: "A0000000031010" gives 7 bytes.
		byte[] aidTemp = ByteUtil.hexString2Bytes(tlvMap.get("9F06").getValue());
		Emv_PreParamEP.Builder _builder = new Emv_PreParamEP.Builder()
				.aid(aidTemp)
				.aidLen((byte)aidTemp.length);
		
		TLV tlvDFC10C = tlvMap.get("DFC10C");
		if(tlvDFC10C != null && !TextUtils.isEmpty(tlvDFC10C.getValue())){
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC10C.getValue());
			_builder.kernelId(value)
			.kernelIdLen((byte)value.length);
			
		}
		
		// DFC10A overrides the kernel type only when its first byte is positive; Java bytes are
		// signed, so 0x80 to 0xFF are ignored just as 0x00 is.
		TLV tlvDFC10A = tlvMap.get("DFC10A");
		if (tlvDFC10A != null && !TextUtils.isEmpty(tlvDFC10A.getValue())) {
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC10A.getValue());
			if (value[0] > 0) {
				_builder.kernelType(value[0]);
			}
		}
		
		TLV tlvDFC108 = tlvMap.get("DFC108");
		if(tlvDFC108 != null && !TextUtils.isEmpty(tlvDFC108.getValue())){
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC108.getValue());
			_builder.isTermCheckStatus(value[0]);
		}
		
		TLV tlvDFC109 = tlvMap.get("DFC109");
		if(tlvDFC109 != null && !TextUtils.isEmpty(tlvDFC109.getValue())){
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC109.getValue());
			_builder.zeroAmountNotAllowed(value[0]);
		}
		
		// reserved packs two flags: index 0 copies DFC109's first byte, the same value given to
		// zeroAmountNotAllowed, and index 1 copies DFC10B's first byte; an absent tag leaves a
		// zero.
		byte[] reservedVal = new byte[2];
		if(tlvDFC109 != null && !TextUtils.isEmpty(tlvDFC109.getValue())){
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC109.getValue());
			reservedVal[0] = value[0];
		}
		if(tlvDFC10B != null && !TextUtils.isEmpty(tlvDFC10B.getValue())){
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC10B.getValue());
			LogUtil.e(TAG, "DFC10B:"+tlvDFC10B.getValue());
			reservedVal[1] = value[0];
		}
		_builder.reserved(reservedVal);
		
		
		// Each limit's presence flag is 1 only when its tag has a non-empty value; otherwise the
		// flag is 0 and no limit value is set on the builder.
		TLV tlvDF21 = tlvMap.get("DF21");
		_builder.isExistCVMLmt((byte)((tlvDF21==null || TextUtils.isEmpty(tlvDF21.getValue())) ? 0x00:0x01));
		if(tlvDF21 != null && !TextUtils.isEmpty(tlvDF21.getValue())){
			_builder.cvmLmt(ByteUtil.hexString2Bytes(tlvDF21.getValue()));
		}
		
		TLV tlvDF20 = tlvMap.get("DF20");
		_builder.isExistTermClssLmt((byte)((tlvDF20==null || TextUtils.isEmpty(tlvDF20.getValue())) ? 0x00:0x01));
		if(tlvDF20 != null && !TextUtils.isEmpty(tlvDF20.getValue())){
			_builder.termClssLmt(ByteUtil.hexString2Bytes(tlvDF20.getValue()));
		}
		
		TLV tlvDF19 = tlvMap.get("DF19");
		_builder.isExistTermClssOfflineFloorLmt((byte)((tlvDF19==null || TextUtils.isEmpty(tlvDF19.getValue())) ? 0x00:0x01));
		if(tlvDF19 != null && !TextUtils.isEmpty(tlvDF19.getValue())){
			_builder.termClssOfflineFloorLmt(ByteUtil.hexString2Bytes(tlvDF19.getValue()));
		}
		
		TLV tlv9F7B = tlvMap.get("9F7B");
		_builder.isExistTermOfflineFloorLmt((byte)((tlv9F7B==null || TextUtils.isEmpty(tlv9F7B.getValue())) ? 0x00:0x01));
		if(tlv9F7B != null && !TextUtils.isEmpty(tlv9F7B.getValue())){
			_builder.termOfflineFloorLmt(ByteUtil.hexString2Bytes(tlv9F7B.getValue()));
		}
		
		TLV tlv9F66 = tlvMap.get("9F66");
		if(tlv9F66 != null && !TextUtils.isEmpty(tlv9F66.getValue())){
			_builder.ttq(ByteUtil.hexString2Bytes(tlv9F66.getValue()));
		}
		
		TLV tlvDFC10D = tlvMap.get("DFC10D");
		if (tlvDFC10D != null && !TextUtils.isEmpty(tlvDFC10D.getValue())) {
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC10D.getValue());
			_builder.extSelectSupFlg(value[0]);
		}
		
		// The wrapper length is computed from the finished struct by SPSizeUtil, so it must come
		// after build.
		EmvParameterTlv_PreParamEP.Builder paramTlvBuilder = new EmvParameterTlv_PreParamEP.Builder();
		paramTlvBuilder.tag(Enum_Emv_Param_Type.TYPE_PREPARAMEP.getCode());
		Emv_PreParamEP _preParamEP = _builder.build();
		paramTlvBuilder.length(SPSizeUtil.getBeanSize(_preParamEP));
		paramTlvBuilder.emv_preParamEP(_preParamEP);
		return paramTlvBuilder.build();
	}

	/**
	 * 将aidStr的格式由hex转换为 EmvParameterTlv_TermAidList
	 * @param tlvMap
	 * @return
	 */
	private static EmvParameterTlv_TermAidList strAid2EmvTlvTermAidList(Map<String, TLV> tlvMap){
		
		// Kernel type starts at 0 and is chosen by the first AID prefix in the chain below that
		// matches; an unmatched or absent 9F06 leaves 0 unless DFC10A overrides it.
		long start = System.currentTimeMillis();
		if(tlvMap==null||tlvMap.isEmpty()){
			throw new IllegalArgumentException("param aid shouldn't be null");
		}
		
		// TLV tag ,len, value translate to final  obj value without tag
		Emv_TermAidList.Builder _listBuilder =new Emv_TermAidList.Builder();
		_listBuilder.kernType((byte)0x00);
		TLV tlv9F06 = tlvMap.get("9F06");
		if(tlv9F06 != null){
			// aidLen comes from the TLV's own length and aid from its decoded value; a present
			// 9F06 with an empty value gets a new 16-byte zero array.
			_listBuilder.aidLen((byte)tlv9F06.getLength());
			_listBuilder.aid(getTlvValue(tlv9F06, new byte[16]));
			// Prefixes are tested in order and the first match wins. This chain includes
			// "B012345678" and "B0000001234567", which the AidParamAll converter does not map.
			if (tlv9F06.getValue().startsWith("A000000658")) {
				_listBuilder.kernType((byte) 0x08);
			}else if(tlv9F06.getValue().startsWith("A000000025")){
				_listBuilder.kernType((byte) 0x04);
			}else if(tlv9F06.getValue().startsWith("A000000003")) {
				_listBuilder.kernType((byte) 0x03);
			}else if(tlv9F06.getValue().startsWith("A000000004")||tlv9F06.getValue().startsWith("B012345678")) {
				_listBuilder.kernType((byte) 0x02);
			}else if (tlv9F06.getValue().startsWith("A0000001410001")){
				_listBuilder.kernType((byte) 0x0B);//Eftpos
			}else if(tlv9F06.getValue().startsWith("A000000065")) {
				_listBuilder.kernType((byte) 0x06);
			}else if(tlv9F06.getValue().startsWith("A000000277")) {
				_listBuilder.kernType((byte) 0x07);
			}else if (tlv9F06.getValue().startsWith("A000000524")){
				_listBuilder.kernType((byte)0x0A);//RUPAY
			}else if (tlv9F06.getValue().startsWith("A000000152") 
					|| tlv9F06.getValue().startsWith("A000000324")
					|| tlv9F06.getValue().startsWith("B0000001234567")){
				_listBuilder.kernType((byte)0x05);
			}else if (tlv9F06.getValue().startsWith("A000000384")){
				_listBuilder.kernType((byte)0x0C);//CPACE
			}else if (tlv9F06.getValue().startsWith("A000000176")){
				_listBuilder.kernType((byte)0x0F);//AE
			}else if (tlv9F06.getValue().startsWith("D999999999")
					||tlv9F06.getValue().startsWith("D666666666")
					||tlv9F06.getValue().startsWith("D777777777")
					||tlv9F06.getValue().startsWith("D888888888")
					|| tlv9F06.getValue().startsWith("A000000615")){
				_listBuilder.kernType((byte)0x09);//DPAS
			} else if (tlv9F06.getValue().startsWith("D41000003453504159")){
				_listBuilder.kernType((byte)0x0D);//CT-DPAS
			}
		}
		
		// A positive first byte of DFC10A replaces the type derived from the prefix.
		TLV tlvDFC10A = tlvMap.get("DFC10A");
		if (tlvDFC10A != null && !TextUtils.isEmpty(tlvDFC10A.getValue())) {
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC10A.getValue());
			LogUtil.e(TAG, "DFC10A:"+tlvDFC10A.getValue());
			if (value[0] > 0) {
				_listBuilder.kernType(value[0]);
			}
		}
		
		// selFlag is DF01's first byte, or 0 when DF01 is absent or empty.
		_listBuilder.selFlag(getTlvValue(tlvMap.get("DF01"), (byte)0x00));
		
		// reserved takes DFC10B's first byte only when it is positive, so a value of "01" is
		// stored here, whereas the PreParamEP and AidParamAll converters return null for it.
		TLV tlvDFC10B = tlvMap.get("DFC10B");
		if (tlvDFC10B != null && !TextUtils.isEmpty(tlvDFC10B.getValue())) {
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC10B.getValue());
			if (value[0] > 0) {
				_listBuilder.reserved(value[0]);
			}
		}
		
		
		Emv_TermAidList _list = _listBuilder.build();
		EmvParameterTlv_TermAidList termAidListTlv = new EmvParameterTlv_TermAidList.Builder()
				.tag(Enum_Emv_Param_Type.TYPE_TERMAIDLIST.getCode())
				.length(SPSizeUtil.getBeanSize(_list))
				.emv_termAidList(_list).build();
		long end = System.currentTimeMillis();
		LogUtil.e("tag", "EmvParameterTlv_TermAidList time:"+(end-start));
		start = end;
		return termAidListTlv;
	}




	/**
	 * 将 aidStr 由 hex string 转换为 EmvParameterTlv_AidParam
	 * @param tlvMap
	 * @return
	 */
	private static EmvParameterTlv_AidParam strAid2EmvTlvAidParam(Map<String, TLV> tlvMap){
		// Every field takes the decoded tag value when the tag is present and non-empty; otherwise
		// it takes the matching value from a default-built Emv_AidParam.
		if(tlvMap==null||tlvMap.isEmpty()){
			throw new IllegalArgumentException("param aid shouldn't be null");
		}
		long start = System.currentTimeMillis();
		long end = 0L;
		Emv_AidParam _defAidParam = new Emv_AidParam.Builder().build();
		//deal with variable length tlv first
		byte[] temp_dDOL = getTlvValue(tlvMap.get("DF14"), _defAidParam.getdDOL());
        byte temp_dDOLLen = (byte) (allZero(temp_dDOL) ? 0 : temp_dDOL.length);
        byte[] temp_tDOL = getTlvValue(tlvMap.get("DF8102"), _defAidParam.gettDOL());
        byte temp_tDOLLen =(byte) (allZero(temp_tDOL) ? 0 : temp_tDOL.length);
        byte[] temp_RMD = getTlvValue(tlvMap.get("9F1D"), _defAidParam.getRiskManData());
        byte temp_RMDLen = (byte)(allZero(temp_RMD) ? 0 : temp_RMD.length);
		// floorLimitCheck is 1 whenever a 9F1B entry exists, even if its empty value makes
		// floorLimit fall back to the default. randTransSel and velocityCheck are fixed at 1. 9F7B
		// feeds ecTransLimit here, the same tag that PreParamEP uses for termOfflineFloorLmt.
		Emv_AidParam _aidParam = new Emv_AidParam.Builder()
				.termId(getValidSN())
				.targetPer(getTlvValue(tlvMap.get("DF17"), _defAidParam.getTargetPer()))
				.maxTargetPer(getTlvValue(tlvMap.get("DF16"), _defAidParam.getMaxTargetPer()))
				.floorLimitCheck(
						tlvMap.get("9F1B")==null?(byte)0x00:(byte)0x01)
				.floorLimit(getTlvValue(tlvMap.get("9F1B"), _defAidParam.getFloorLimit()))
				.randTransSel((byte)0x01)
				.velocityCheck( (byte)0x01)
				.threshold(getTlvValue(tlvMap.get("DF15"), _defAidParam.getThreshold()))
				.TACDenial(getTlvValue(tlvMap.get("DF13"), _defAidParam.getTACDenial()))
				.TACOnline(getTlvValue(tlvMap.get("DF12"), _defAidParam.getTACOnline()))
				.TACDefault(getTlvValue(tlvMap.get("DF11"), _defAidParam.getTACDefault()))
				.AcquierId(getTlvValue(tlvMap.get("9F01"), _defAidParam.getAcquierId()))
				.dDOLLen(temp_dDOLLen)
				.dDOL(temp_dDOL)
				.tDOLLen(temp_tDOLLen)
				.tDOL(temp_tDOL)
				.version(getTlvValue(tlvMap.get("9F09"), _defAidParam.getVersion()))
				.rMDLen(temp_RMDLen)
				.riskManData(temp_RMD)
				.merchName(getTlvValue(tlvMap.get("9F4E"), _defAidParam.getMerchName()))
				.merchCateCode(getTlvValue(tlvMap.get("9F15"), _defAidParam.getMerchCateCode()))  
				.merchId(getTlvValue(tlvMap.get("9F16"), _defAidParam.getMerchId()))
				.termId(getTlvValue(tlvMap.get("9F1C"), _defAidParam.getTermId()))
				.transCurrCode(getTlvValue(tlvMap.get("5F2A"), _defAidParam.getTransCurrCode()))
				.transCurrExp(getTlvValue(tlvMap.get("5F36"), _defAidParam.getTransCurrExp()))
				.referCurrCode(getTlvValue(tlvMap.get("9F3C"), _defAidParam.getReferCurrCode()))
				.referCurrExp(getTlvValue(tlvMap.get("9F3D"), _defAidParam.getReferCurrExp()))  
				.referCurrCon(getTlvValue(tlvMap.get("DF8101"), _defAidParam.getReferCurrCon()))
				.ecTransLimit(getTlvValue(tlvMap.get("9F7B"), _defAidParam.getEcTransLimit()))
				.build();
		end = System.currentTimeMillis();
		LogUtil.e("tag", "Emv_AidParam_1 time:"+(end-start));
		start = end;
		// The length put into the wrapper is the built struct's size from SPSizeUtil.
		int len = SPSizeUtil.getBeanSize(_aidParam);
		
		LogUtil.e("tag", "Emv_AidParam_2 len:"+len);
		end = System.currentTimeMillis();
		LogUtil.e("tag", "Emv_AidParam_2 time:"+(end-start));
		start = end;
		EmvParameterTlv_AidParam aidParamTlv = new  EmvParameterTlv_AidParam.Builder()
				.tag(Enum_Emv_Param_Type.TYPE_AIDPARAM.getCode())
				.length(len)
				.emv_aidParam(_aidParam).build();
		end = System.currentTimeMillis();
		LogUtil.e("tag", "Emv_AidParam_3 time:"+(end-start));
		start = end;
		return aidParamTlv;
	}




	/**
	 * 将 aid 由hex string 转换为 EmvParameterTlv_AidParamAll
	 * @param tlvMap
	 * @return
	 */
	private static EmvParameterTlv_AidParamAll strAid2EmvTermAidAll(Map<String, TLV> tlvMap) {
		// Combines the TermAidList kernel-type logic with the AidParam fields, and draws its
		// fallbacks from a default-built Emv_AidParamAll.
		if(tlvMap==null||tlvMap.isEmpty()){
			throw new IllegalArgumentException("param aid shouldn't be null");
		}
		Emv_AidParamAll _default = new Emv_AidParamAll.Builder().build();
		Emv_AidParamAll.Builder _builder = new Emv_AidParamAll.Builder();
		// TLV tag ,len, value translate to final  obj value without tag
		_builder.kernType((byte)0x00);
		TLV tlv9F06 = tlvMap.get("9F06");
		if(tlv9F06 != null){
			_builder.aidLen((byte)tlv9F06.getLength());
			_builder.aid(getTlvValue(tlv9F06, _default.getAid()));
			// This chain omits "B012345678" and "B0000001234567", so those AIDs keep type 0 here
			// unless DFC10A sets it.
			if (tlv9F06.getValue().startsWith("A000000658")) {
				_builder.kernType((byte) 0x08);
			}else if(tlv9F06.getValue().startsWith("A000000025")){
				_builder.kernType((byte) 0x04);
			}else if(tlv9F06.getValue().startsWith("A000000003")) {
				_builder.kernType((byte) 0x03);
			}else if(tlv9F06.getValue().startsWith("A000000004")) {
				_builder.kernType((byte) 0x02);
			}else if (tlv9F06.getValue().startsWith("A0000001410001")){
				_builder.kernType((byte) 0x0B);//Eftpos
			}else if(tlv9F06.getValue().startsWith("A000000065")) {
				_builder.kernType((byte) 0x06);
			}else if(tlv9F06.getValue().startsWith("A000000277")) {
				_builder.kernType((byte) 0x07);
			}else if (tlv9F06.getValue().startsWith("A000000524")){
				_builder.kernType((byte)0x0A);//RUPAY
			}else if (tlv9F06.getValue().startsWith("A000000152") 
					|| tlv9F06.getValue().startsWith("A000000324")){
				_builder.kernType((byte)0x05);
			}else if (tlv9F06.getValue().startsWith("A000000384")){
				_builder.kernType((byte)0x0C);//CPACE
			}else if (tlv9F06.getValue().startsWith("A000000176")){
				_builder.kernType((byte)0x0F);//AE
			}else if (tlv9F06.getValue().startsWith("D999999999")
					||tlv9F06.getValue().startsWith("D666666666")
					||tlv9F06.getValue().startsWith("D777777777")
					||tlv9F06.getValue().startsWith("D888888888")
					|| tlv9F06.getValue().startsWith("A000000615")){
				_builder.kernType((byte)0x09);//DPAS
			} else if (tlv9F06.getValue().startsWith("D41000003453504159")){
				_builder.kernType((byte)0x0D);//CT-DPAS 
			}
		}
		
		TLV tlvDFC10A = tlvMap.get("DFC10A");
		if (tlvDFC10A != null && !TextUtils.isEmpty(tlvDFC10A.getValue())) {
			byte[] value = ByteUtil.hexString2Bytes(tlvDFC10A.getValue());
			LogUtil.e(TAG, "DFC10A:"+tlvDFC10A.getValue());
			if (value[0] > 0) {
				_builder.kernType(value[0]);
			}
		}
		
		TLV tlvDFC10B = tlvMap.get("DFC10B");
		// The DFC10B check runs after the kernel-type work, so a DFC10B of "01" still logs DFC10A
		// before returning null.
		if(getTlvValue(tlvDFC10B, (byte)0x00)==1){//当DFC10B为0x01表示该AID不支持EP
			return null;
		}
		
		// selFlag falls back to the default struct's value rather than to 0.
		_builder.selFlag(getTlvValue(tlvMap.get("DF01"), _default.getSelFlag()));
		
		
		//deal with variable length tlv first
		byte[] temp_dDOL = getTlvValue(tlvMap.get("DF14"), _default.getdDOL());
        byte temp_dDOLLen = (byte) (allZero(temp_dDOL) ? 0 : temp_dDOL.length);
        byte[] temp_tDOL = getTlvValue(tlvMap.get("DF8102"), _default.gettDOL());
        byte temp_tDOLLen =(byte) (allZero(temp_tDOL) ? 0 : temp_tDOL.length);
        byte[] temp_RMD = getTlvValue(tlvMap.get("9F1D"), _default.getRiskManData());
        byte temp_RMDLen = (byte)(allZero(temp_RMD) ? 0 : temp_RMD.length);
        // floorLimitCheck follows whether 9F1B is present. Unlike strAid2EmvTlvAidParam, no
        // ecTransLimit is set from 9F7B.
        _builder.termId(getValidSN())
				.targetPer(getTlvValue(tlvMap.get("DF17"), _default.getTargetPer()))
				.maxTargetPer(getTlvValue(tlvMap.get("DF16"), _default.getMaxTargetPer()))
				.floorLimitCheck(
						tlvMap.get("9F1B")==null?(byte)0x00:(byte)0x01)
				.floorLimit(getTlvValue(tlvMap.get("9F1B"), _default.getFloorLimit()))
				.randTransSel((byte)0x01)
				.velocityCheck( (byte)0x01)
				.threshold(getTlvValue(tlvMap.get("DF15"), _default.getThreshold()))
				.TACDenial(getTlvValue(tlvMap.get("DF13"), _default.getTACDenial()))
				.TACOnline(getTlvValue(tlvMap.get("DF12"), _default.getTACOnline()))
				.TACDefault(getTlvValue(tlvMap.get("DF11"), _default.getTACDefault()))
				.AcquierId(getTlvValue(tlvMap.get("9F01"), _default.getAcquierId()))
				.dDOLLen(temp_dDOLLen)
				.dDOL(temp_dDOL)
				.tDOLLen(temp_tDOLLen)
				.tDOL(temp_tDOL)
				.version(getTlvValue(tlvMap.get("9F09"), _default.getVersion()))
				.rMDLen(temp_RMDLen)
				.riskManData(temp_RMD)
				.merchName(getTlvValue(tlvMap.get("9F4E"), _default.getMerchName()))
				.merchCateCode(getTlvValue(tlvMap.get("9F15"), _default.getMerchCateCode()))  
				.merchId(getTlvValue(tlvMap.get("9F16"), _default.getMerchId()))
				.termId(getTlvValue(tlvMap.get("9F1C"), _default.getTermId()))
				.transCurrCode(getTlvValue(tlvMap.get("5F2A"), _default.getTransCurrCode()))
				.transCurrExp(getTlvValue(tlvMap.get("5F36"), _default.getTransCurrExp()))
				.referCurrCode(getTlvValue(tlvMap.get("9F3C"), _default.getReferCurrCode()))
				.referCurrExp(getTlvValue(tlvMap.get("9F3D"), _default.getReferCurrExp()))  
				.referCurrCon(getTlvValue(tlvMap.get("DF8101"), _default.getReferCurrCon()));
    	
        
		Emv_AidParamAll _aidParamAll = _builder.build();
		return new EmvParameterTlv_AidParamAll.Builder().
				tag(Enum_Emv_Param_Type.TYPE_AIDPARAMALL.getCode())
				.length(SPSizeUtil.getBeanSize(_aidParamAll))
				.emv_aidParamAll(_aidParamAll).build();
	}
    
    
    
    
    /**向内核中写入capk,写入成功返回0,否则返回错误代码
     * @param capk
     * @return
     */
    public static int writeCapkToKernel(String capk){
    	// An empty CAPK string throws before any kernel call. Negative codes are logged and
    	// returned; any other code becomes 0.
    	Tuple<Emv_Capk,Integer> tuple = strCapk2EmvCapk(capk);
    	LogUtil.e(TAG, "capk结构体长度:"+tuple.b);
    	EmvParameterTlv_Capk  _tlvCapk = new EmvParameterTlv_Capk.Builder().
    			tag(Enum_Emv_Param_Type.TYPE_CAPK.getCode()).
    			length(tuple.b).
    			emv_capk(tuple.a).build();
    	Result<EmvParameterTlv_Capk> result = EmvManagerWrapper.emvParamData_Capk(Enum_Emv_Dat_Op.OP_UPDATE, _tlvCapk);
    	if(result.getCode()<0){
    		LogUtil.e(TAG, "保存CAPK出错,errorCode:"+result.getCode());
    		return result.getCode();
    	}
		return 0;
    }
    
	/**
	 * 从内核中删除指定的Capk
	 * @param capk
	 * @return
	 */
	public static int deleteCapkFromKernel(String capk){
		// Deletion rebuilds the full struct from the string and sends it with OP_DEL, so the
		// string needs the same 9F06 and 9F22 values that were used to write it.
		Tuple<Emv_Capk,Integer> tuple = strCapk2EmvCapk(capk);
    	LogUtil.e(TAG, "capk结构体长度:"+tuple.b);
    	EmvParameterTlv_Capk  _tlvCapk = new EmvParameterTlv_Capk.Builder().
    			tag(Enum_Emv_Param_Type.TYPE_CAPK.getCode()).
    			length(tuple.b).
    			emv_capk(tuple.a).build();
    	Result<EmvParameterTlv_Capk> result = EmvManagerWrapper.emvParamData_Capk(Enum_Emv_Dat_Op.OP_DEL, _tlvCapk);
    	if(result.getCode()<0){
    		LogUtil.e(TAG, "删除CAPK出错,errorCode:"+result.getCode());
    		return result.getCode();
    	}
		return 0;
	}
    
    
   
    public static int clearKernelCapk(){
    	// The clear request has only the type tag and a null struct, with no length.
    	EmvParameterTlv_Capk  _tlvCapk = new EmvParameterTlv_Capk.Builder().
    			tag(Enum_Emv_Param_Type.TYPE_CAPK.getCode()).
    			emv_capk(null).build();
    	Result<EmvParameterTlv_Capk> result = EmvManagerWrapper.emvParamData_Capk(Enum_Emv_Dat_Op.OP_CLEAR, _tlvCapk);
    	if(result.getCode()<0){
    		LogUtil.e(TAG, "清空CAPK出错,errorCode:"+result.getCode());
    		return result.getCode();
    	}
		return 0;
    }
    
    
    /**
     * 将strCapk从hexString转换为EmvParameterTlv_Capk对应的byte数组 
     * @param capk
     * @return
     */
    private static Tuple<Emv_Capk,Integer> strCapk2EmvCapk(String capk){
    	// Null or empty input is rejected before parsing.
    	if (TextUtils.isEmpty(capk)) {
			throw new IllegalArgumentException("param aid shouldn't be null");
		}
    	Map<String, TLV> tlvMap = TLVUtils.buildTLVMap(capk);
    	Emv_Capk _defCapk = new Emv_Capk.Builder().build();
    	
    	// Modulus and exponent lengths are the decoded byte counts, or 0 when all bytes are zero.
    	// The byte cast keeps the low eight bits, so a 248-byte modulus is stored as 0xF8.
    	byte[]tempModul = getTlvValue(tlvMap.get("DF02"), _defCapk.getModul());
    	byte tempModulLen = (byte) (allZero(tempModul) ? 0 : tempModul.length);
    	byte[]tempExponent = getTlvValue(tlvMap.get("DF04"), _defCapk.getExponent());
    	byte tempExponentLen = (byte) (allZero(tempExponent) ? 0 : tempExponent.length);
    	
		// DF05 is accepted in two forms. Sixteen hex characters decode to 8 bytes, which pass
		// through ascii2bcd, and the three bytes from index 1 are kept. Six hex characters decode
		// directly to 3 bytes. Any other length leaves df05Byte null.
		byte[] df05Byte = null;
		TLV tlvDF05 = tlvMap.get("DF05");
		if (tlvDF05 != null && !TextUtils.isEmpty(tlvDF05.getValue())) {
			if (tlvDF05.getValue().length() == 16) {
				byte[] bytes = ByteUtil.hexString2Bytes(tlvDF05.getValue());
				byte[] bcd = ByteUtil.ascii2bcd(bytes, bytes.length);
				df05Byte = new byte[3];
				System.arraycopy(bcd, 1, df05Byte, 0, 3);
			} else if (tlvDF05.getValue().length() == 6) {
				df05Byte = ByteUtil.hexString2Bytes(tlvDF05.getValue());
			}
			LogUtil.i(TAG, "DF05:" + ByteUtil.bytes2HexString(df05Byte));
		} 
		//非空capk，总是返回一个新构造的Emv_Capk
		Emv_Capk emv_Capk = new Emv_Capk.Builder()
		.rid(getTlvValue(tlvMap.get("9F06"), _defCapk.getRid()))
		.index(getTlvValue(tlvMap.get("9F22"), _defCapk.getIndex()))
		.hashInd(getTlvValue(tlvMap.get("DF06"), _defCapk.getHashInd()))
		.arithInd(getTlvValue(tlvMap.get("DF07"), _defCapk.getArithInd()))
		.modul(tempModul)
		.modulLen(tempModulLen)
		.exponent(tempExponent)
		.exponentLen(tempExponentLen)
		.expDate(df05Byte == null ? ByteUtil.hexString2Bytes("211231") : df05Byte)
		.checkSum(getTlvValue(tlvMap.get("DF03"), _defCapk.getCheckSum())).build();
    	// A missing or unsupported DF05 falls back to a fixed three-byte expiry, so expDate is set
    	// on every path.
    	return TupleUtil.tuple(emv_Capk, SPSizeUtil.getBeanSize(emv_Capk));
    }
    

    
    /**
     * 操作 EmvParameterTlv_RevocList 保存 cs 证书， 返回读取结果0 成功， 
     * @param opCode
     * @param revocList
     * @return
     */
    public static int writeRevocListToKernel(Enum_Emv_Dat_Op opCode,String revocList){
    	// Unlike the AID and CAPK writers, the caller chooses the operation, and the kernel code
    	// is returned unchanged without logging.
    	EmvParameterTlv_RevocList _paramRevocList = getEmvParameterTlv_RevocList(revocList);
    	Result<EmvParameterTlv_RevocList> result = EmvManagerWrapper.emvParamData_RevocList(opCode, _paramRevocList);
    	return result.getCode();
    }
    
    
    /**
     * Clears revocation entries with a wrapper holding only the type tag, and returns the kernel
     * code as it comes.
     */
    public static int clearEmvParameterTlv_RevocList(){
    	//清除证书
    	EmvParameterTlv_RevocList _paramRevocList = new EmvParameterTlv_RevocList.Builder().
    			tag(Enum_Emv_Param_Type.TYPE_REVOCLIST.getCode())
    			.emv_revocList(null).build();
    	Result<EmvParameterTlv_RevocList> result = 
				EmvManagerWrapper.emvParamData_RevocList(Enum_Emv_Dat_Op.OP_CLEAR, _paramRevocList);
		return result.getCode();
    }
    
    
    
    private static EmvParameterTlv_RevocList getEmvParameterTlv_RevocList(String strRevoc){
    	// 9F06, 8F and DF8105 are read without null checks, so all three must be present. index is
    	// the first byte of 8F, and certSn keeps every DF8105 byte.
    	Map<String, TLV> mapTlv = TLVUtils.buildTLVMap(strRevoc);
    	Emv_RevocList _revocList = new Emv_RevocList.Builder()
    	.rid(ByteUtil.hexString2Bytes(mapTlv.get("9F06").getValue()))
    	.index(ByteUtil.hexString2Bytes(mapTlv.get("8F").getValue())[0])
    	.certSn(ByteUtil.hexString2Bytes(mapTlv.get("DF8105").getValue()))
    	.build();
    	return new EmvParameterTlv_RevocList.Builder()
		.tag(Enum_Emv_Param_Type.TYPE_REVOCLIST.getCode()).
		length(SPSizeUtil.getBeanSize(_revocList)).
		emv_revocList(_revocList).
    	build();
    }
    
    //////辅助方法
    private static byte getTlvValue(TLV tlv , byte defValue){
    	// Returns the first decoded byte, so "0102" gives 0x01; a null TLV or an empty value gives
    	// defValue.
    	if(tlv != null && !TextUtils.isEmpty(tlv.getValue())){
    		return ByteUtil.hexString2Bytes(tlv.getValue())[0];
    	}
    	return defValue;
    }
    
    private static byte[] getTlvValue(TLV tlv , byte[] defValue){
    	// Returns the decoded array, or the defValue reference itself when the tag is missing or
    	// empty.
    	if(tlv != null && !TextUtils.isEmpty(tlv.getValue())){
    		return ByteUtil.hexString2Bytes(tlv.getValue());
    	}
    	return defValue;
    }
    
    private static byte[] getByteArrayValue(byte[] value,byte[]defValue){
    	// An empty decoded array falls back to the supplied default.
    	if(!CollectionUtil.isEmpty(value)){
    		return value;
    	}
    	return defValue;
    }
    
    private static byte getByteValue(byte[] value,byte defValue){
    	// Returns the first byte, or defValue when the array is empty.
    	if(!CollectionUtil.isEmpty(value)){
    		return value[0];
    	}
    	return defValue;
    }
    

	private static byte[] getValidSN() {
		// The result is 8 bytes on every path. An empty SN gives all zeros, a shorter SN is copied
		// to the front with zero padding, and a longer one keeps its last 8 bytes. Example:
		// "ABCDEFGHIJ" becomes "CDEFGHIJ", and "12345" becomes 31 32 33 34 35 00 00 00.
		byte[] result = new byte[8];
		String sn = SystemManagerWrapper.getSN().getT();
		if (TextUtils.isEmpty(sn)) {
			return result;
		}

		// String.getBytes uses the platform default charset, so a non-ASCII SN character can take
		// more than one byte.
		byte[] snBytes = sn.getBytes();
		// sn超过8个字节时只取最后8个字节
		if (snBytes.length <= result.length) {
			System.arraycopy(snBytes, 0, result, 0, snBytes.length);
		} else {
			System.arraycopy(snBytes, snBytes.length - 8, result, 0, 8);
		}
		return result;
	}
    
	
	
    private static boolean allZero(byte[] buffer) {
        // An empty array counts as all zero, which makes the callers' length fields 0.
        for (byte b : buffer) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
    
    private  static byte boolean2Byte(boolean b){
    	return b?(byte)0x01 : (byte)0x00;
    }

	// 根据AID前缀映射内核类型
	public static byte mapKernelType(byte[] tag9F06) {
		// Public prefix map like the converter chains, but it also maps "A000000333" to 1 and
		// "A000000672" to 5, and it omits "B012345678". It returns 0 when no prefix matches or the
		// hex string is empty.
		byte kernelType = 0;
		String tag9F06Value = ByteUtil.bytes2HexString(tag9F06);
		if (!TextUtils.isEmpty(tag9F06Value)) {
			if (tag9F06Value.startsWith("A000000658")) {
				// MIR
				kernelType = 8;
			} else if (tag9F06Value.startsWith("A000000025")) {
				kernelType = 4;
			} else if (tag9F06Value.startsWith("A000000003")) {
				kernelType = 3;
			} else if (tag9F06Value.startsWith("A000000004")) {
				kernelType = 2;
			} else if (tag9F06Value.startsWith("A0000001410001")) {
				kernelType = 11;// Eftpos
			} else if (tag9F06Value.startsWith("A000000065")) {
				kernelType = 6;
			} else if (tag9F06Value.startsWith("A000000277")) {
				kernelType = 7;
			} else if (tag9F06Value.startsWith("A000000524")) {
				kernelType = 10;// RUPAY
			} else if (tag9F06Value.startsWith("A000000152")
					|| tag9F06Value.startsWith("A000000324")
					|| tag9F06Value.startsWith("A000000672")
					|| tag9F06Value.startsWith("B0000001234567")) {
				kernelType = 5;
			} else if (tag9F06Value.startsWith("A000000384")) {
				kernelType = 12;// CPACE
			} else if (tag9F06Value.startsWith("D999999999")
					|| tag9F06Value.startsWith("D666666666")
					|| tag9F06Value.startsWith("D777777777")
					|| tag9F06Value.startsWith("D888888888")
					|| tag9F06Value.startsWith("A000000615")) {
				kernelType = 9;// DPAS
			} else if (tag9F06Value.startsWith("A000000333")) {
				kernelType = 1;
			} else if (tag9F06Value.startsWith("D41000003453504159")){
				kernelType = 13;//CT-DPAS
			} else if (tag9F06Value.startsWith("A000000176")){
				kernelType = 15;//AE
			}
		}
		return kernelType;
	}

	// 根据AID前缀映射内核ID(9F5A)
	public static byte[] mapKernelID(byte[] tag9F06) {
		// Returns a one-byte 9F5A value chosen by AID prefix; unmatched or empty input gives 0x00,
		// and Arrays.copyOf with length 1 keeps exactly one decoded byte.
		byte[] kernelID = {0x00};
		String tag9F06Value = ByteUtil.bytes2HexString(tag9F06);
		if (!TextUtils.isEmpty(tag9F06Value)) {
			// TODO 是否需要处理00820001的情况
			if (tag9F06Value.startsWith("A000000004")) {
				// MCD
				kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("02"), 1);
			} else if (tag9F06Value.startsWith("A000000003")) {
				// VIS
				kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("03"), 1);
			} else if (tag9F06Value.startsWith("A000000025")) {
				// AE
				kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("04"), 1);
			} else if (tag9F06Value.startsWith("A000000065")) {
				// JCB
				kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("05"), 1);
			} else if (tag9F06Value.startsWith("A000000152")
					|| tag9F06Value.startsWith("A000000324")) {
				kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("06"), 1);
			} else if(tag9F06Value.startsWith("A000000333")){
				// CUP QuickPass
				kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("07"), 1);
			}else {
				// concreted logic is not specified by doc description. 
				kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("00"), 1);
			}
		}
		return kernelID;
	}

	/**
	 * 从 9F5A的值映射到 kernel type
	 * @param KernelID
	 * @return
	 */
	public static byte mapKernelTypeFromKernelID(byte[] KernelID) {
		// Matches on the first hex byte of the kernel ID. "05" maps to type 6 and "06" to type 5,
		// mirroring mapKernelIDFromKernelType, and "2E" maps to 15; anything else yields 0.
		byte kernelType = 0;
		String KernelIDValue = ByteUtil.bytes2HexString(KernelID);
		if (!TextUtils.isEmpty(KernelIDValue)) {
			// TODO 是否需要处理00820001、00020002的情况
			if (KernelIDValue.startsWith("02")){
				kernelType = 2;
			} else if (KernelIDValue.startsWith("03")){
				kernelType = 3;
			} else if (KernelIDValue.startsWith("04")){
				kernelType = 4;
			} else if (KernelIDValue.startsWith("05")){
				kernelType = 6;
			} else if (KernelIDValue.startsWith("06")){
				kernelType = 5;
			} else if (KernelIDValue.startsWith("07")){
				kernelType = 1;
			} else if (!KernelIDValue.startsWith("08") && KernelIDValue.startsWith("2E")){
				kernelType = 15; //AE
			}

		}
		return kernelType;
	}
	/**
	 * 从kernel type的值映射到9F5A
	 * @param kernelType
	 * @return kernelId
	 */
	public static byte[] mapKernelIDFromKernelType(byte kernelType) {
		// Inverse of mapKernelTypeFromKernelID for types 1 to 6 and 15: type 6 gives 05, and 05
		// maps back to 6. Any other type, including zero or a negative byte, gives 0x00.
		byte[] kernelID = {0x00};
		if (kernelType > 0) {
			switch (kernelType) {
				case 1:
					//CUP QuickPass
					kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("07"), 1);
					break;
				case 2:
					// MCD
					kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("02"), 1);
					break;
				case 3:
					// VIS
					kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("03"), 1);
					break;
				case 4:
					kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("04"), 1);
					break;
				case 5:
					kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("06"), 1);
					break;
				case 6:
					// JCB
					kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("05"), 1);
					break;
				case 15:
					//AE
					kernelID = Arrays.copyOf(ByteUtil.hexString2Bytes("2E"), 1);
					break;
			}
		}
		return kernelID;
	}
}
