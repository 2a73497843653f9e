/**
 * Plain profile holder with no validation. The byte stats are signed, so they range -128..127.
 */
final class PlayerProfile
{

	/** 角色ID */
	public long id;

	/** 角色名字 */
	public String name;

	/** 种族ID */
	public byte race;

	/** 性別 */
	public byte sex;
	/** 付業ID */
	public byte jobClass;

	/** 生命值 */
	public int hpMax;

	/** 魔法值 */
	public int mpMax;

	/** 等级 */
	public short level;

	/** 经验 */
	public int exp;

	/** 金钱 */
	public int gold;

	public int expNext;

	public int money;

	/** 力量 */
	public byte strength;

	/** 敏捷 */
	public byte agility;

	/** 智力 */
	public byte intellect;

	/** 体质 */
	public byte constitution;

	/** 人品 */
	public short luck;

	/** 战斗力 */
	public short attack;

	/** 防御 */
	public short defense;

	/** 速度 */
	public short speed;

	/** 命中 */
	public short hitRate;

	/** 闪避 */
	public short dodgeRate;

	/** 暴击 */
	public short critRate;

	/** 抗性 */
	public short resist;

	/** 阶段 */
	public byte stage;

	/** 学习的技能 */
	public SkillInfo[] skills;

	/**
	 * Starts false. Nothing in this class sets or reads it.
	 */
	public boolean dirty = false;
}
