/*
 * Turns a numeric message type into the local tables it affects, then downloads fresh data for
 * those tables. getTableNames maps each known type id to a fixed table list, and ids that fall
 * through to the same case share a list. update converts each table name with
 * DownLoadDatas.getAcStr and runs a DownLoadDatas download with the given handler and refresh
 * time. It then copies the outcome into the caller's ResultClass. An unknown id skips the download
 * and reports failure.
 */
package veltatia.salewell.pages.lib;

import android.content.Context;
import android.os.Handler;

import veltatia.salewell.pages.sql.AdvanceSales;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.BarcodeSetting;
import veltatia.salewell.pages.sql.Barcodes;
import veltatia.salewell.pages.sql.MemberType;
import veltatia.salewell.pages.sql.MerchantMember;
import veltatia.salewell.pages.sql.MerchantUser;
import veltatia.salewell.pages.sql.PictureInfo;
import veltatia.salewell.pages.sql.ProductAttr;
import veltatia.salewell.pages.sql.ProductBaseInfo;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ProductType;
import veltatia.salewell.pages.sql.ReserveAdjust;
import veltatia.salewell.pages.sql.RolesConfig;
import veltatia.salewell.pages.sql.Shift;
import veltatia.salewell.pages.sql.SupplierDetail;
import veltatia.salewell.pages.sql.Warehouse;

public class UpdateTablesData {

	private Context mContext;

	public UpdateTablesData(Context context) {
		mContext = context;
	}

	/**
	 * Returns null for any id not listed, which update treats as an invalid message type. For
	 * example, 3000143 gives ProductAttr, ProductBaseInfo, ProductDetail and Warehouse, in that
	 * order.
	 */
	public String[] getTableNames(int msgtypeid) {
		String[] tables = null;
		switch (msgtypeid) {
			case 3000120:
			case 3000123:
			case 30001230:
			case 30001231: {
				tables = new String[] { 
						MerchantUser.getTableName() 
				};
				break;
			}
			case 3000130:
			case 3000133: {
				tables = new String[] { 
						RolesConfig.getTableName() 
				};
				break;
			}
			case 3000140:
			case 3000143: {
				tables = new String[] { 
						ProductAttr.getTableName(), 
						ProductBaseInfo.getTableName(),
						ProductDetail.getTableName(), 
						Warehouse.getTableName() 
				};
				break;
			}
			case 3000160:
			case 3000162:
			case 30001620: {
				tables = new String[] {
						ProductType.getTableName()
				};
				break;
			}
			// This is the same product set as 3000140 but without Warehouse.
			case 3000163 : {
				tables = new String[] {
						ProductAttr.getTableName(),
						ProductBaseInfo.getTableName(),
						ProductDetail.getTableName()
				};
				break;
			}
			case 3000165 : {
				tables = new String[] {
						ProductDetail.getTableName()
				};
				break;
			}
			case 3000167 : {
				tables = new String[] {
						PictureInfo.getTableName()
				};
				break;
			}
			case 3000168 : {
				tables = new String[] {
						ProductAttr.getTableName(),
						ProductBaseInfo.getTableName(),
						ProductDetail.getTableName(),
						Warehouse.getTableName()
				};
				break;
			}
			case 3000180 :
			case 3000183 :
			case 30001830 : {
				tables = new String[] {
						SupplierDetail.getTableName()
				};
				break;
			}
			case 3000190 : {
				tables = new String[] {
						Warehouse.getTableName()
				};
				break;
			}
			case 3000200 :
			case 3000203 :
			case 3000205 :
			case 3000206 : {
				tables = new String[] {
						ProductSellOrder.getTableName(),
						ProductSellOrderDetail.getTableName()
				};
				break;
			}
			case 3000201 : {
				tables = new String[] {
						AdvanceSales.getTableName()
				};
				break;
			}
			case 3000224 : {
				tables = new String[] {
						ReserveAdjust.getTableName()
				};
				break;
			}
			case 3000230 : {
				tables = new String[] {
						MerchantMember.getTableName()
				};
				break;
			}
			case 3000232 :
			case 30002320 : {
				tables = new String[] {
						MerchantMember.getTableName()
				};
				break;
			}
			case 3000240 :
			case 3000242 : {
				tables = new String[] {
						MemberType.getTableName()
				};
				break;
			}
			case 3000250 : {
				tables = new String[] {
						BarcodeRule.getTableName()
				};
				break;
			}
			case 3000251 : {
				tables = new String[] {
						BarcodeSetting.getTableName()
				};
				break;
			}
			case 3000252 : {
				tables = new String[] {
						Barcodes.getTableName()
				};
				break;
			}
			case 3000260 :
			case 3000261 : {
				tables = new String[] {
						Shift.getTableName()
				};
				break;
			}
		}
		// A new array is built on each call, so callers may change it.
		return tables;
	}

	public BasicFragment.ResultClass update(BasicFragment.ResultClass resultClass, Handler handler, int msgtypeid, String freshtime) {
		// The converted names keep the table order from getTableNames, and the whole list goes to
		// a single download call.
		String[] tables = getTableNames(msgtypeid);
		String[] tablesStr;
		if (tables != null) {
			tablesStr = new String[tables.length];
			for (int i = 0; i < tables.length; i++) {
				tablesStr[i] = DownLoadDatas.getAcStr(tables[i]);
			}
			DownLoadDatas downLoader = new DownLoadDatas(mContext);
			downLoader.setHandler(handler);
			DownLoadDatas.ResultClass downResult = downLoader.downLoadResult(tablesStr,freshtime);
			// The caller's ResultClass is changed in place and returned. Only result and mesg are
			// set, copied from the download result.
			resultClass.result = downResult.result;
			resultClass.mesg = downResult.mesg;
			return resultClass;
		} else {
			// With no table list, no download is attempted and a fixed message-type error text is
			// returned.
			resultClass.result = false;
			resultClass.mesg = "消息类型错误";
			return resultClass;
		}
	}

}
