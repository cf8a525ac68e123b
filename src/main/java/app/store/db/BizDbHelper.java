/*
 * Opens one SQLite file per store and defines that file's whole schema. forStoreId stores the file
 * name in a static field that the constructor then passes to SQLiteOpenHelper, so the two must run
 * back to back. On first open onCreate builds the tables. When the file's recorded version is
 * below VERSION, onUpgrade drops the tables listed in dropAllTables and rebuilds them, which
 * discards their cached rows. DbManager keeps one helper per store id and closes them together.
 */
package app.store.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.util.LogUtil;

/**
 * 数据库操作.
 */
public class BizDbHelper extends SQLiteOpenHelper {
	private final static String TAG = "StoreBizDBOpenHelper"; // TAG of this class.

	/** 数据库版本 */
	public static final int VERSION = 52;

	/**
	 * Shared by every instance, it holds the name set by the most recent forStoreId call. It is
	 * null before any call, and a null name makes SQLiteOpenHelper open an in-memory database.
	 */
	private static String dbName;

	/**
	 * Builds a helper for one store's file, so store id 7 gives storebiz_7.db. Zero is accepted,
	 * while a negative id returns null, which DbManager passes on as a null database.
	 */
	public static BizDbHelper forStoreId(int storeId, Context context) {
		if (storeId < 0) {
			return null;
		}
		dbName = "storebiz_" + storeId + ".db";
		return new BizDbHelper(context);
	}

	/**
	 * Called directly, it opens whatever file the last forStoreId call named, not a file the
	 * caller chooses.
	 */
	public BizDbHelper(Context context) {
		super(context, dbName, null, VERSION);
	}

	/**
	 * Drops 31 tables. print_device, which onCreate also creates, is not in this list, so it keeps
	 * its existing rows and columns across an upgrade. A table added to onCreate needs a matching
	 * drop here, or its old layout survives the rebuild.
	 */
	private void dropAllTables(SQLiteDatabase db) {
		// IF EXISTS makes each drop a no-op on a file that never had that table, so an upgrade
		// works from any older layout.
		db.execSQL("DROP TABLE IF EXISTS xxversion");
		db.execSQL("DROP TABLE IF EXISTS xxorder");
		db.execSQL("DROP TABLE IF EXISTS notice");
		db.execSQL("DROP TABLE IF EXISTS sales");
		db.execSQL("DROP TABLE IF EXISTS credits");
		db.execSQL("DROP TABLE IF EXISTS credits_type");
		db.execSQL("DROP TABLE IF EXISTS member");
		db.execSQL("DROP TABLE IF EXISTS storemember");
		db.execSQL("DROP TABLE IF EXISTS changemember");
		db.execSQL("DROP TABLE IF EXISTS present");
		db.execSQL("DROP TABLE IF EXISTS advertise");
		db.execSQL("DROP TABLE IF EXISTS sign");
		db.execSQL("DROP TABLE IF EXISTS exchange");
		db.execSQL("DROP TABLE IF EXISTS seller");
		db.execSQL("DROP TABLE IF EXISTS phrase");
		db.execSQL("DROP TABLE IF EXISTS xxclass");
		db.execSQL("DROP TABLE IF EXISTS xxgoods");
		db.execSQL("DROP TABLE IF EXISTS goods_house");
		db.execSQL("DROP TABLE IF EXISTS xxarea");
		db.execSQL("DROP TABLE IF EXISTS coupons");
		db.execSQL("DROP TABLE IF EXISTS membercoupons");
		db.execSQL("DROP TABLE IF EXISTS myadcase");
		db.execSQL("DROP TABLE IF EXISTS nearadcase");
		db.execSQL("DROP TABLE IF EXISTS adflow");
		db.execSQL("DROP TABLE IF EXISTS industry");
		db.execSQL("DROP TABLE IF EXISTS business");
		db.execSQL("DROP TABLE IF EXISTS balance");
		db.execSQL("DROP TABLE IF EXISTS facepay");
		db.execSQL("DROP TABLE IF EXISTS device");
		db.execSQL("DROP TABLE IF EXISTS storegroup");
		db.execSQL("DROP TABLE IF EXISTS unionorder");
	}

	/**
	 * Closes the database this helper opened. DbManager.closeAll calls it for each cached helper.
	 */
	@Override
	public void close() {
		Log.d(TAG, "close database");
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "create database");
		// Every statement uses "if not exists", so this also runs safely right after
		// dropAllTables. An exception stops at the failing statement and later tables are not
		// created. The error is logged and rethrown, so the open fails and no new version is recorded.
		try {
			// The columns default to 0, so a row inserted with only some columns set reads 0 for
			// the rest.
			db.execSQL("create table if not exists xxversion ( _id integer not null primary key autoincrement, mid integer default 0, goods text default 0, goodsexp text  default 0, goodshouse text  default 0, memberver text default 0, smemberver text default 0, cmemberver text default 0, xxorder text default 0, notice text default 0, sales text default 0, credits text default 0, creditstype text default 0, advertise text default 0, present text  default 0, area text  default 0, exchange text  default 0, membercoupons text  default 0, adflow text  default 0, adpoint text  default 0, business text  default 0, balance text  default 0, facepay text  default 0, unionorder text  default 0 )");
			// The widest table: it mixes integer times, double amounts and text, and only _id
			// carries a constraint.
			db.execSQL("create table if not exists xxorder (_id integer not null primary key autoincrement, order_id integer, create_time integer, order_state integer, buyer_id integer, order_msg text, close_reason text, totalprice double, member_name text, member_tel text, address text, delivery_time integer, top integer, order_content text, jiedan_time integer, close_time integer, order_membername text, order_membertel text ,longitude double, latitude double, pay_type integer, pay_id text, pay_name text, pay_isfinish integer, gou_type integer,gou_info text, balance double, platform_balance double, get_to_store integer, waybill_num text, morder_id text, mergepay integer, use_platform_coupons integer, platform_coupons_id integer, platform_coupons_money double, credits_num double, credits_exmoney double, platform_credits_num double, platform_credits_exmoney double, postage integer, cancel_nopay integer, courier_end_time integer, courier_id integer, courier_name text, courier_state text, courier_create_time integer, mj_price double, is_courier integer, pickup_store_name text, pickup_address text, pickup_name text )");
			db.execSQL("create table if not exists notice ( _id integer not null primary key autoincrement ,notice_id integer, notice_type integer, title text, create_time text, content text, voiceurl text, voicelong Integer, storeid Integer, notice_figure text, voice_automatic Integer, notice_img text, notice_web_url text)");
			db.execSQL("create table if not exists sales (_id integer not null primary key autoincrement, sales_id integer, gid integer, newprice double, start_time integer, end_time integer, num integer, goodsurl text, sales_num integer, islongtime integer, create_time integer )");
			// credits_id is unique, so inserting a record whose credits_id is already stored fails
			// with a constraint error unless the insert names a conflict strategy.
			db.execSQL("create table if not exists credits ( _id integer not null primary key autoincrement ,credits_id integer unique, mid integer, tid integer, create_time integer, give_reason text, score integer, credits_name text, member_name text )");
			db.execSQL("create table if not exists credits_type ( _id integer not null primary key autoincrement ,type_id integer, name text, score integer )");
			// member_id is unique here and also in storemember and changemember, so each member
			// has at most one row per table, and a plain insert of an existing id is rejected.
			db.execSQL("create table if not exists member (_id integer not null primary key autoincrement, member_id integer unique, member_name text, member_nickname text, member_truename text, member_avatar text, member_sex integer, member_birthday text, member_email text, member_tel text, member_address text, member_gdtel text, bindtel text )");
			db.execSQL("create table if not exists storemember (_id integer not null primary key autoincrement, member_id integer unique, othername text, othertel text, remarks text, remarks_pic text, local_pic text, register_date integer, sum_score integer, level integer, shield integer, isdelete integer, confirm integer, confirm_info text, balance Double, group_id integer, address text, longitude Double, latitude Double )");
			db.execSQL("create table if not exists changemember (_id integer not null primary key autoincrement, member_id integer unique, position text, longitude double, latitude double, last_login_date integer, nettype integer )");
			db.execSQL("create table if not exists present (_id integer not null primary key autoincrement, present_id integer, name text, descript text, purl text, score integer, num integer, type integer ,store_id integer, pnum integer, commom_num integer ,commom_switch integer, prize_switch integer, hnum integer, cnum integer, chnum integer, coupons_id integer, day integer, lowest_grade integer )");
			db.execSQL("create table if not exists advertise (_id integer not null primary key autoincrement, advertise_id integer, advertise_name text, advertise_link text, purl text, state integer )");
			db.execSQL("create table if not exists sign (_id integer not null primary key autoincrement, sign_id integer, store_id integer, member_id integer, member_name text, sign_type integer, sign_score integer, sign_time integer )");
			db.execSQL("create table if not exists exchange (_id integer not null primary key autoincrement, exchange_id integer, store_id integer, present_id integer, present_name text, member_id integer, member_name text, exchange_type integer, exchange_time integer, finished_time integer, exchange_code text, present_url text, type integer, day integer )");
			// member_id is not unique here, and several member_* columns repeat member details on
			// each seller row.
			db.execSQL("create table if not exists seller (_id integer not null primary key autoincrement, seller_id integer, seller_name text, member_id integer, member_name text, member_nickname text, member_avatar text, member_sex integer, member_tel text, seller_role text, isserver integer, member_truename text, is_admin integer, member_gdtel text, member_birthday text, allow_order integer, allow_store integer, is_consult integer, description text, mall integer )");
			db.execSQL("create table if not exists phrase (_id integer not null primary key autoincrement, phrase_id integer, store_id integer, member_id integer, phrase_content text )");
			db.execSQL("create table if not exists xxclass (_id integer not null primary key autoincrement, gc_mb_id integer, gc_mb_parent_id integer, gc_parent_id integer, gc_mb_sort integer, isdelete integer, gc_name text, gc_id integer, store_id integer, layer integer )");
			// goods_id is unique, allowing one row per goods item. Here gc_id is text, unlike the
			// integer gc_id in xxclass.
			db.execSQL("create table if not exists xxgoods (_id integer not null primary key autoincrement, goods_id integer unique, store_id integer, gc_id text, onshelf_time integer, sort double, top double, goods_state integer, goods_price double, goods_name text, goods_desc text, goods_qrcode text, goods_barcode text, goods_attention text, goods_serve text, goods_link text, goods_audio text, goods_figure text, is_hot integer, browse_vol integer, sales_vol integer, goodsdrop integer, goods_storage integer, goods_addtime integer, goods_edittime integer, goods_spec text, goods_pv double, wx_share_text text, wx_share_figure text, sales_base integer, goods_image text, goods_number text, spec_open integer, price_range text, o_price_range text, is_promote integer, is_qianggou integer, qianggou_start_time integer, qianggou_end_time integer, qianggou_type text, start_dw text, end_dw text, spec_attr text )");
			// goods_barcode is unique, but rows without a barcode are all allowed, since SQLite
			// treats NULLs as distinct in a unique column.
			db.execSQL("create table if not exists goods_house (_id integer not null primary key autoincrement, goods_name text, goods_price double, goods_desc text, goods_barcode text unique, goods_figure text, gc_id text )");
			db.execSQL("create table if not exists xxarea (_id integer not null primary key autoincrement, area_id integer, area_name text, area_figure text, area_label text, area_state integer, browse_vol integer, area_addtime integer, area_edittime integer, sort double, top double, drop_sort integer )");
			// Column order matches CouponsColumns.columns, whose fromCursor reads by position.
			db.execSQL("create table if not exists coupons ( _id integer not null primary key autoincrement ,coupons_id integer, store_id integer, coupons_name text, coupons_money integer, limit_time integer, use_num integer, send_num Integer, create_time Integer, limit_money Integer, limit_sales Integer, limit_class text )");
			// membercoupons_id is unique, so each member coupon is stored once.
			db.execSQL("create table if not exists membercoupons ( _id integer not null primary key autoincrement ,membercoupons_id integer unique, store_id integer, member_id integer, coupons_id integer, coupons_name text, coupons_money integer, limit_time Integer, limit_money Integer, create_time integer, end_time Integer, remark Integer, state Integer, bindorder Integer, store_head text, store_name text, limit_sales Integer, limit_class text )");
			db.execSQL("create table if not exists myadcase (_id integer not null primary key autoincrement, ad_id integer, picture double, ad_desc text, commission double, industry text, longitude double, latitude double, radius integer, balance double, total_invest double, state integer, create_time integer, edit_time integer, remarks text )");
			// Same layout as myadcase, plus store_id and store_name between total_invest and
			// state.
			db.execSQL("create table if not exists nearadcase (_id integer not null primary key autoincrement, ad_id integer, picture double, ad_desc text, commission double, industry text, longitude double, latitude double, radius integer, balance double, total_invest double, store_id integer, store_name text, state integer, create_time integer, edit_time integer, remarks text )");
			db.execSQL("create table if not exists adflow (_id integer not null primary key autoincrement, flow_id integer, ad_id integer, ad_store_id integer, ad_store_name text, flow_store_id integer, flow_store_name text, user_id integer, user_account text, time integer, commission double, percent double, outlay double, state integer, source integer, type integer, remarks text )");
			db.execSQL("create table if not exists industry (_id integer not null primary key autoincrement, id integer, store_type_name integer, store_parenttype_id integer, mixture integer )");
			// Column order matches BusinessColumns.columns. The id column is separate from the
			// autoincrement _id.
			db.execSQL("create table if not exists business (_id integer not null primary key autoincrement, id integer, state integer, store_id integer, name text, create_time integer, detail text, edit_time integer, img text, sort double, is_delete integer, auto_reply text )");
			// Column order matches BalanceColumns.columns. create_time is declared text here,
			// while BalanceColumns reads it with getInt, so SQLite converts the stored value on
			// read.
			db.execSQL("create table if not exists balance ( _id integer not null primary key autoincrement ,balance_id integer, mid integer, sid integer, tid integer, money double, type_name text, ps text, orderid integer, member_name text, create_time text, seller_name text, ic_card text, balance_sn text )");
			// PS is uppercase, but SQLite column names are case-insensitive, so ps refers to the
			// same column.
			db.execSQL("create table if not exists facepay ( _id integer not null primary key autoincrement ,facepay_id integer, store_id integer, buyer_id integer, paymoney double, allmoney double, discount double, pay_type integer, pay_name text, pay_id text, pay_success integer, create_time integer, usecoupons integer, coupons_info text, member_name text, PS text )");
			db.execSQL("create table if not exists storegroup (_id integer not null primary key autoincrement, group_id integer, store_id integer, group_name text, discount double )");
			db.execSQL("create table if not exists unionorder (_id integer not null primary key autoincrement, unionorder_id integer, order_id integer, order_state integer, create_time integer, jiedan_time integer, delivery_time integer, cancel_time integer, close_time integer, buyer_id integer, cancel_reason text, totalprice double, order_content text, storeid integer, agent_storeid integer, agent_owner text, agent_storetel text, unionorder_state integer, agent_storename text )");
			// Unlike the other tables, its key column is id rather than _id, and it declares
			// VARCHAR lengths, which SQLite does not enforce.
			db.execSQL("create table if not exists device(id INTEGER PRIMARY KEY AUTOINCREMENT, username VARCHAR(20),devicename VARCHAR(32),deviceaddress VARCHAR(32),isdefault VARCHAR(3))");
			db.execSQL("create table if not exists print_device (_id integer not null primary key autoincrement, print_id integer, store_print_id integer, print_type integer, print_name text, print_state integer, print_num integer, connection_sign integer, connect_method integer, info text, store_id integer )");
		} catch (Exception e) {
			// Reached at the first failing statement. The wrapped RuntimeException leaves
			// getWritableDatabase or getReadableDatabase, and DbManager.getDatabase catches it and
			// returns null.
			e.printStackTrace();
			Log.e(TAG, "create database exception");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs on every open, after onCreate or onUpgrade if either of them ran.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		Log.d(TAG, "open database");
		super.onOpen(db);
	}

	/**
	 * Called only when the file's stored version is lower than VERSION. A higher stored version
	 * goes to SQLiteOpenHelper's onDowngrade, which this class does not override. Every upgrade,
	 * even a single step such as 51 to 52, discards all data in the dropped tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.infoWithTag(TAG, "db onUpgrade: from " + oldVersion + " to " + newVersion);
		// 删除旧版本的数据表，重新生成新版本的数据表
		dropAllTables(db);
		// SQLiteOpenHelper runs this inside the transaction that records the new version, so if
		// onCreate throws, the drops are rolled back and the old version stays.
		onCreate(db);
	}
}
